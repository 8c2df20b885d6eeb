/*
 * Holds the state of one game scene as fields only: byte constants numbering states and modes, two
 * shared fonts, flags, images, cursors, and tables of slot, cost and score data. Static fields
 * belong to the class, so their values outlive any one GameScene and are shared by every instance.
 * Instance fields are set afresh each time one is constructed. Several arrays are sized to line up
 * with each other: the six-entry slot arrays, the sixteen-entry page-count tables and active slots, and
 * the eleven-entry star and timing arrays.
 */
package dream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScene {
   /**
    * Byte constants from 1 to 36 run without gaps, so each value is unique and fits in a byte.
    * STATE_BASE, the free-play state, is named but still holds its place in the sequence.
    */
    /**
     * Stored into nextState when handleShopInput leaves the shop (shopDepth below zero).
     */
   private static final byte STATE_BASE = 1;
   private static final byte STATE_2 = 2;
   private static final byte STATE_3 = 3;
   private static final byte STATE_4 = 4;
   private static final byte STATE_5 = 5;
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
   private static final byte STATE_17 = 17;
   private static final byte STATE_18 = 18;
   private static final byte STATE_19 = 19;
   private static final byte STATE_20 = 20;
   private static final byte STATE_21 = 21;
   private static final byte STATE_22 = 22;
   private static final byte STATE_23 = 23;
   private static final byte STATE_24 = 24;
   private static final byte STATE_25 = 25;
   private static final byte STATE_26 = 26;
   private static final byte STATE_27 = 27;
   private static final byte STATE_28 = 28;
   private static final byte STATE_29 = 29;
   private static final byte STATE_30 = 30;
   private static final byte STATE_31 = 31;
   private static final byte STATE_32 = 32;
   private static final byte STATE_33 = 33;
   private static final byte STATE_34 = 34;
     
   private static final byte STATE_35 = 35;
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
   public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Uses the MIDP system face, plain style and small size. renderState sets this font at the
     * start of every frame before anything is drawn.
     */
    // 字体设置
    /**
     * MIDP constants 0, 0, 8 select the system face, plain style and small size.
     */
   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * When set, state 1 draws only the options menu and returns early, so frameTicks is not
     * incremented on those frames.
     */
   public boolean paused = false;
   private boolean quitRequested = false;
   private boolean returnRequested = false;
   public boolean drawing = false;
   public boolean quitChosen = false;
   /**
    * Read by MainCanvas: active false ends the scene, exitRequested then quits the program, and
    * pauseRequested is set when the screen is hidden.
    */
   public boolean active = true;
   public boolean exitRequested = false;
   public boolean pauseRequested = false;
    /**
     * paintGenderSelect draws and reacts to keys only once this reaches 3 or more.
     */
   public byte nameCursor = 0;
   /**
    * Three-character buffer, the same length as initials.
    */
      

    /**
     * Three-character buffers that the constructor resets to "AAA".
     */
    /**
     * Three initials, each cycled through A to Z with wraparound by the name-entry key branches.
     */
   public char[] charBuffer = new char[3];
   
    /**
     * Code of the step to run next: the constructor sets 6, loadStage sets 1, and loadShop sets
     * 15 or 1.
     */
    /**
     * Chooses the branch of renderState. A value with no case draws nothing for that frame but
     * still increments frameTicks.
     */
    /**
     * Written by the screens to ask for the next screen: 1 when going back, or 24, 22, 23, 20, 19
     * or 16 when inviting, picked by activityIndex.
     */
    /**
     * Scene code that the handlers write for the caller to act on: 1 after the back key, 17 after
     * a finished game, 28 after the help key and 34 after a confirmed choice.
     */
    /**
     * The state the panels ask for: 34 after the key mask 0x101010 is seen and 1 after 0x20 is
     * seen; it stays 0 until one of them fires.
     */
	/**
	 * Target state written by the handlers below, such as 1 for leaving a stage, 17 after a stage
	 * is completed, 28 from the 0x10 key and 33 when energy runs out; reading it is left to other
	 * code.
	 */
    /**
     * Set to 1 on exit, to 28 by the other soft key and to 17 once every pair is matched.
     */
   private byte nextState = 0;
    /**
     * Counts the loading frames of state 6. Steps 0 and 1 call loadImages, step 2 loads the world
     * scene, flags and animation, and steps up to 31 only wait.
     */
   private short loadStep = 0;
   private byte sexChoice = 0;
   /**
    * Starts at -1 rather than Java's default 0. currentSlot, eventStar, pendingAction and
    * currentAction start from the same value.
    */
    /**
     * Chooses the extra drawing in drawStatusBar: 0 calls drawSnow, 1 calls drawRain, and -1
     * (the start value) or any other value draws neither.
     */
   private int weatherKind = -1;
   private boolean reloadNeeded = false;
   private Image logoImage;
   private Image helpImage;
   private Image clothesImage;

   /**
    * Static, like many fields below, so a value set by one GameScene is still seen after a new one
    * is constructed. Instance fields, by contrast, return to their declared starting values.
    */
    /**
     * Passed to loadStage when the name-entry confirm mask fires.
     */
    /**
     * Passed to loadStage once a gender has been confirmed.
     */
    /**
     * Used as the page index into mapData by addSceneSprites, and is the first byte of the saved
     * record.
     */
   public static byte currentLevel;
   public static byte pageState;
   public boolean wasSaved = false;
   private static byte loadPhase;
    /**
     * The character under the cursor is drawn only when this value modulo 4 is 1, so it shows on
     * one value in four and the cursor blinks.
     */
   private int dayTimer = 0;
   private static Image portraitImage;
   private static short frameSkip;
   private static boolean actionLocked;
   private static short comboScore;
    /**
     * Frames since the scrolling line started; each one moves the text 8 pixels left.
     */
   private int scrollOffset = 0;
   private static boolean soundOn;
   /**
    * Six slots start enabled. jobStars, jobDays, slotCounts, jobStartDays and
    * scoreValues also have six entries, so one slot index from 0 to 5 reaches all of them.
    */
   private boolean[] slotEnabled = new boolean[]{true, true, true, true, true, true};
   private int frameTimer = 0;
   private boolean recruitOpen = false;
    /**
     * Number of entries of stars that are counted. It picks the cost tier, bounds the
     * random-event index, and only the value 1 shuts the men's shop.
     */
    /**
     * Number of filled entries in stars; recruiting adds one, and the new star goes in slot
     * starCount - 1 after the increment.
     */
    /**
     * Limits which stars the shop can step through: maxStarCursor is the last maleSets/femaleSets
     * index whose star index is at most starCount - 1.
     */
   private static int starCount;
   private int[] jobStars = new int[6];
    /**
     * Six job slots. A slot with a nonzero offset fires when dayCount has advanced by exactly that
     * offset since its start count in jobStartDays. An offset of zero turns the slot off.
     */
   private int[] jobDays = new int[]{0, 0, 0, 0, 0, 0};
   private int[] slotCounts = new int[6];
   private int[] jobStartDays = new int[6];
   private static boolean soundReady;
   private static boolean confirmDone;
   private static int menuStep;
   private static int fadeTimer;
    /**
     * Speed setting for both games, copied from planIndex when the dialog is confirmed. The face
     * cursor steps every 5 - difficulty calls and the dance light changes every 13 - difficulty
     * calls, so difficulty 1 gives 4 and 12.
     */
    /**
     * Starts at 1 and is overwritten with the planIndex field when a panel sees the 0x101010 mask, so
     * it holds the last option taken that way.
     */
	/**
	 * Scales stage speed and length: the music projectile moves 2+difficulty px per frame, run
	 * items fall difficulty+5 px, and the timed game lasts 100*(difficulty+1) frames;
	 * drawTrainingMenu copies planIndex into it when a plan is confirmed.
	 */
   private int difficulty = 1;
   private int currentSlot = -1;
   private boolean jobDone = false;
   private boolean gameEnded = false;
   private boolean gameWon = false;
   private Image resultImage = null;
   private Sprite selectedGarment;
   private Sprite resultMark;
   private Sprite tertiaryButton;
   private Sprite quaternaryButton;
   private int spawnCount = 0;
   private short speedLevel = 1;
   private short nextMaleStyle = 0;
   private boolean savedNotice = false;
   private boolean justSaved = false;
   private boolean eventOpen = false;
   private short eventStar = -1;
   private boolean justInit = false;
   /**
    * Sixteen entries, the same length as maleCostTable and femaleCostTable.
    */
    
    /**
     * Holds the 16 child sprites of the outfit chosen by loadShop; it stores references to
     * those children, so changes through either array reach the same sprites.
     */
    /**
     * After a purchase succeeds, each slot whose isBought is false is replaced from the chosen star's
     * children. Each bought slot (isBought set) is copied back into the star instead.
     */
    /**
     * Preview slots shown in the shop. They start as the same objects as the current star's
     * children, and a slot bought (isBought set) is copied back into the star.
     */
    /**
     * Sixteen sprite slots, each written by one category/categoryRow pair; for example category 1 with
     * categoryRow 3 always goes to index 6. Slots are replaced with a new Sprite on each choice rather
     * than changed in place. Indexes 2 to 6, 14 and 15 are dereferenced without a null check, so
     * they must already hold sprites before previewFemaleItem runs.
     */
    /**
     * Sixteen sprite slots. previewMaleItem writes slots 2, 4, 5, 7, 8, 9, 11, 12, 14 and 15, and
     * reads fields of slots 4, 5, 14 and 15, so those four must be non-null before it runs.
     */
     /**
      * Shop slots. drawShopSprites reads all 16 of them and picks specific indices by category and categoryRow,
      * so every entry must be non-null before drawing.
      */
   public Sprite[] activeSlots = new Sprite[16];
   private boolean firstFrame = true;
   private boolean noAccess = false;
   private boolean tourOfferPending = true;
   private boolean showingTips = false;
   private boolean introPhase = true;
   private boolean busy2 = false;
   private boolean lateIntro = false;
   private boolean needsPaint = false;
   private boolean endPhase = false;
   private boolean finalPhase = false;
    /**
     * Chooses whether closing the help message sets stage 16 or asks for state 30.
     */
   private boolean noTrainingPassed = true;
   private boolean firstStreetVisit = true;
   private boolean fastScroll = false;
    /**
     * Created once, on the first face-game call, and kept; after that only its animation frame
     * changes.
     */
   private Sprite cursorItem;
    /**
     * One-shot guard, so the stage 21 hint can appear at most once when the area is left with
     * fewer than three stars.
     */
   private boolean streetHintPending = true;
   private boolean bonusLocked = false;
   private byte menuIndex = 0;
   private static byte lastMode;
   public char[] initials = new char[3];
   public byte replyIndex = 0;
   public byte queuedAction = 0;
   private Sprite player = null;
   
    /**
     * Up to 11 outfit slots; code walks entries 0 through starCount - 1, and entry 0 is built by
     * the first loadStage.
     */
    /**
     * Star records; the select and archive screens show entry selectedStar.
     */
    /**
     * Eleven entries cover the largest set value, 10, in maleSets.
     */
    /**
     * Eleven sprite entries whose children arrays receive the slot 15 sprite in the category 0,
     * categoryRow 0 branch. The entry used is picked by dressedStar, so that index must stay within 0
     * to 10.
     */
    /**
     * Indexed by dressedStar; previewMaleItem stores its rebuilt slot-15 sprite into children[15]
     * of the current entry, so both references point to the same object.
     */
    /**
     * Holds at most 11 saved entries; loadState fills indices 0..starCount-1, so a stored
     * starCount above 11 cannot be restored.
     */
   private Sprite[] stars = new Sprite[11];
   private int frameTicks = 0;
   /**
    * Rises by 3 per slot: entry i equals 6 + 3*i, so slot 0 gives 6 and slot 5 gives 21.
    */
   private short[] scoreValues = new short[]{6, 9, 12, 15, 18, 21};
   public static int cyclePhase;
   public int spawnTimer = 0;
   static int speedIndex;
    /**
     * xs, ys, speeds and particleShapes are shared by drawRain and drawSnow, so each effect overwrites the
     * other's particles. They must be allocated with at least streakCount and capacity entries
     * before either runs.
     */
   private int[] xs;
   private int[] ys;
   private int[] speeds;
   private boolean snowSeeded;
   private boolean paintPending;
   int baseSpeed;
    /**
     * Countdown used by drawSnow; when it reaches 1 or less it is reloaded from frameDelay plus a
     * random offset, and a new windDir is picked.
     */
   private int windTimer;
   private int windDir;
   private int frameDelay;
   private byte[] tileIds;
   private static int[] bonusTable;
   static boolean gameReady;
   /**
    * Built along with each GameScene rather than on demand, so it starts non-null.
    */
   Sprite tempSprite = new Sprite();
    /**
     * Set when the shown star changes, so the portrait is rebuilt once and not on every frame.
     */
   boolean needRedraw = true;
    /**
     * Step of the recruitment dialog, 0 to 5, advanced by paintDialog.
     */
   int dialogStep = 0;
   private static long tickBase;
   private static long lastTick;
   private static long pauseStart;
   private static long idleTime;
   private static long costCoins;
   private static long costEnergy;
   private static long bonusTotal;
   private static long bonusTime;
   private int slotCursor = 0;
   private boolean canScroll = true;
   private int[] slotTimes = new int[11];
   int lineCount = 0;
    /**
     * Fee tier for an invitation: 0, 1 and 2 cost 20, 80 and 320; any other value charges nothing.
     */
    /**
     * Extra points added on top of the base 1 when a game raises a stat. The back key in the
     * dialog and in the dance game resets it to 0.
     */
    /**
     * Option index used by the panels: it is copied into difficulty on the 0x101010 path and set
     * back to 0 on the 0x20 path.
     */
	/**
	 * Extra amount added to a stat on top of the base step of 1, so a planIndex of 2 raises it by 3;
	 * leaving a stage early resets it to 0.
	 */
   int planIndex = 0;
    /**
     * Distance in pixels from a view edge at which updateWorld asks the map to scroll.
     */
   private int margin = 88;
   private int tickCounter = 0;
   private int hitFlash = 0;
    /**
     * Row inside the category. Its upper limit depends on the category: 2 for categories 0 and 3,
     * 3 for 1 and 4, 1 for category 2.
     */
    /**
     * Selects the inner branch within a category and therefore the slot that receives the new
     * sprite. Its valid range depends on category: 0 to 3 under category 1, 0 to 1 under category
     * 2, and 0 to 2 under categories 0, 3 and 4.
     */
   private int categoryRow = 0;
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
    * eleven indices of stars and slotTimes. For example, index 4 appears only in maleSets and
    * index 5 only in femaleSets.
    */
    /**
     * Values are indices into stars. The list length bounds starCursor through maxStarCursor.
     */
   private int[] maleSets = {1, 4, 6, 8, 10};
   private int[] femaleSets = {0, 2, 3, 5, 7, 9};
   private static boolean paintedOnce;
   private static int levelIndex;
   private static int waitCount;
    /**
     * Dialog panel geometry. Each dialog sets its own values while open and restores 110, 60, 0
     * and 0 on close, so the next dialog starts from the same values.
     */
    /**
     * Panel geometry; portrait and stats are drawn only once panelX is below 20, and every exit
     * puts these back to 110, 60, 0 and 0.
     */
    /**
     * Sliding panel state shared by both dialog drawers: left edge, top, inner width, and the
     * count of 7-pixel edge tiles.
     */
    /**
     * Dialog panel geometry; 107, 60 and 0 are the resting values that every menu exit restores,
     * while drawOptionsMenu widens the panel to 63, 38, 104 before drawing it.
     */
    /**
     * Panel geometry. Every panel exit path resets these four fields to 107, 60, 0 and 0, so the
     * next panel opens from the same values.
     */
   int panelX = 107;
   int panelY = 60;
   int panelWidth = 0;
   int edgeTileCount = 0;
    /**
     * Pixels the left edge moves per call. The width grows by twice this, so the right edge at
     * panelX + 12 + panelWidth moves out by the same amount.
     */
   int slideSpeed = 6;
    /**
     * Cursor animation frame for the face game, cycling 0 to 15 in either direction.
     */
   int cursorFrame = 0;
   int frameCounter = 0;
    /**
     * Direction of the cursor cycle; each hit reverses it.
     */
   boolean forward = true;
   int pulseTimer = 0;
    /**
     * Cursor frame that counts as a hit for each target. It is always twice the target index, so
     * target 3 needs frame 6.
     */
   int[] targetFrames = {0, 2, 4, 6, 8, 10, 12, 14};
   private static int lastFrame;
    /**
     * Dance pad pressed during this call, or -1 for none. It is compared with litPad on the
     * next call.
     */
   int pendingAction = -1;
    /**
     * Number of matched dance presses, which is also the number of tick marks drawn. The game ends
     * once it passes 10.
     */
   int danceHits = 0;
   private static boolean skipIntro;
   Sprite focusSprite;
   Sprite projectile;
   int trainingPage = 0;
   int choiceCount = 0;
   int currentAction = -1;
   int energy = 10;
	/**
	 * Weight-loss pose timer; it starts at 59 so that the first frame's increment reaches 60
	 * and picks a pose at once.
	 */
   int poseTimer = 59;
	/**
	 * Seconds shown in the timed game, which counts down from 10 to 0 over the length of the
	 * stage.
	 */
   long countdown = 10L;
	/**
	 * When true, drawRunStage builds a new runner and empty lanes on its next call; it is set
	 * again on every exit.
	 */
   boolean spawnPending = true;
   /**
    * fallingItems starts null and laneCount at 0. The count is kept apart from the array's
    * length.
    */
   Sprite[] fallingItems;
   int laneCount;
   Sprite runner;
   int successCount;
    /**
     * Cursor pixel offsets move in steps of 32 and wrap: x runs 25, 57, 89, 121 and y runs 30, 62,
     * 94. They always change together with cursorCol (0–3) and cursorRow (0–2), so each pair stays
     * in step.
     */
   int cursorX = 25;
   int cardCursorY = 30;
   int cursorCol = 0;
   int cursorRow = 0;
    /**
     * Position of the other face-up card found when a card is chosen; both the match step and the
     * mismatch step act on it.
     */
   int matchRow;
   int matchCol;
   /**
    * Three rows of four cells, all starting at 0. cursorRow and cursorCol both start at 0, the
    * first row and first column.
    */
    // card states: 0 face down, 1 face up, 2 matched
   int[][] cellStates = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
   byte[] mapBytes;
   short[][] mapShorts;
   Sprite[][] cardSprites;
   boolean pendingMatch = false;
   boolean showHint = false;
   boolean flipping = false;
   boolean pairReset = false;
   boolean matchCardDone = false;
   boolean cursorCardDone = false;
    /**
     * Counts frames after a flip ends; the match or mismatch step acts when this reaches 5 and
     * then resets it to 0.
     */
   int waitFrames = 0;
   private boolean introDone = true;
   private static int comboStep;
/*
 * Holds the game's shared static state and its constant text and number tables in one class, so
 * each field exists once for the whole class rather than once per instance. Class initialization
 * runs the field initializers and the static block in textual order: groupSizes is set first,
 * spriteLayers is sized from it, and the block then fills every group with fresh Sprite objects.
 * Counters, flags, timers and indices start at zero, false, null or -1. The final tables are fixed
 * references, but the arrays inside them can still be written, and any such write is seen by every
 * reader.
 */

/**
 * Every member shown is static, so creating a GameScene object adds no per-object data and all
 * readers share the same values.
 */


    /**
     * Each value is the slot count of one group in spriteLayers; the values 1, 50 and 82 give 133 slots
     * in total. The declaration must stay above spriteLayers and the static block, because static
     * initializers run top to bottom and a later position would leave this array null when they
     * read it, throwing NullPointerException. Being byte values, a size above 127 needs a cast,
     * and a negative size makes the allocation below throw NegativeArraySizeException.
     */
   /**
    * Must stay above spriteLayers, because Java runs static initialisers in textual order and
    * spriteLayers reads groupSizes.length.
    */
    // sprite count of each layer in spriteLayers
    private static byte[] groupSizes = {
        1, 50, 82
    };
    /**
     * The outer length comes from groupSizes.length, here 3. The inner arrays are null at this
     * point and only get allocated in the static block that follows.
     */
   /**
    * Three groups give an outer length of 3. Only the outer array is built here, and each inner
    * row stays null until assigned.
    */
    /**
     * One row per entry of groupSizes; loadStage walks row i up to groupSizes[i], so each row must
     * hold at least that many sprites before loadStage runs.
     */
    /**
     * One pool of sprites per kind. placeInSlot reuses an inactive entry in a pool, so every entry
     * must be non-null before a sprite is placed.
     */
    /**
     * One inner array of sprites per group; updateSprites expects every inner array to be non-null
     * and every element to be a Sprite, and skips only those whose active flag is false.
     */
    // one sprite array per layer
    private static Sprite[][] spriteLayers = new Sprite[groupSizes.length][];

    static {
        // Every group gets its fixed number of pre-built entries
        for (int group = spriteLayers.length - 1; group >= 0; group--) {
            // The inner array length is the group's own size, so spriteLayers[1] gets 50 slots and
            // spriteLayers[2] gets 82. The outer loop runs from the last group down to group 0, and
            // since each group is independent the order changes nothing.
            spriteLayers[group] = new Sprite[groupSizes[group]];
            // Counting slots down from size-1 to 0 reaches every index once; for group 0 with size
            // 1, only slot 0 is filled.
            for (int slot = groupSizes[group] - 1; slot >= 0; slot--) {
                // Each slot gets its own new Sprite, so changing one entry never changes another,
                // and after this block no slot in spriteLayers is null.
                spriteLayers[group][slot] = new Sprite();
            }
        }
    }

    /**
     * Public and static, so any code can read or change it without a GameScene reference; it
     * starts at 0.
     */
    /**
     * Goes up by one every 100 frames of free play. It drives the running cost, a possible random
     * event on every tenth value, and the job timing.
     */
    public static int dayCount = 0;
    /**
     * Set to 50 or 52 by the gender screen: the index of one of the two portraits it draws.
     */
    private static byte playerAnimSlot = 50;
    /**
     * Read once, when the images array below is created, to fix that array's length at 63.
     * Assigning a new value to this field later does not resize images.
     */
    public static byte imageCount = 63;
    /**
     * All 63 slots start null, and a slot drawn before it is assigned will not hold an image.
     * Valid indices are 0 through 62.
     */
    /**
     * Indexed by resource number; the select and archive screens fill slots 51 and 53 on first
     * use.
     */
    /**
     * Image cache indexed by resource number. loadImages fills part of it, and leaving the shop
     * sets a sex-dependent range back to null so the memory can be reclaimed.
     */
    /**
     * Shared image table indexed by slot. The games fill slots 55 and 62 when they are empty and
     * clear slot 55 when they exit.
     */
	/**
	 * Shared image slots indexed by resource number, so slot 55 holds /res/55.png; stages null
	 * their slots and call System.gc when they exit so the memory can be reclaimed.
	 */
    public static Image[] images = new Image[imageCount];

    private static int count = 0;

    /**
     * A raw Vector holds plain Objects, so every element read out needs a cast to its real type.
     * Vector methods are synchronized, which makes single add or get calls atomic even if several
     * threads share this list.
     */
   
    
    /**
     * Each successful loadShop call appends six sprites here; leaving the shop removes
     * them.
     */
    // 场景数据
    /**
     * Sprites of the shop screen. handleShopInput scans them every call and picks them out by seqId
     * and startFrame.
     */
    private static Vector shopSprites = new Vector();
    /**
     * A long, unlike the int loadFrame and dayCount, so it can go past 2147483647 without wrapping.
     */
  
    /**
     * Starts at 2000, or 100000 when MainCanvas.richStart is set, and gains another 100000
     * after the one-time save load in that mode.
     */
    /**
     * Running costs lower it every day tick. A negative value opens the stage 22 dialog.
     */
    /**
     * Player funds; lowered by the invitation fee tiers and by recruitment deposits from costs.
     */
    /**
     * Spent by purchases: each successful buy subtracts the slot sprite's itemPrice as its price.
     */
    private static long money = 0L;

    /**
     * A short runs from -32768 to 32767; incrementing it from 32767 wraps to -32768.
     */
    /**
     * replyLine and replyRow pick the replyTexts entry that paintScrollText scrolls;
     * replyScrolling is cleared once that text has left the screen.
     */
    private static short replyLine = 0;

    /**
     * Paired with replyRow below; both start in their idle values, false and 0.
     */
    private static boolean replyScrolling = false;
    private static short replyRow = 0;

    private static boolean jobOfferOpen = false;

    /**
     * These three flags start false and are independent booleans, so any mix of them can be true
     * at the same time.
     */
    /**
     * Set when a recruitment completes and when the help message closes on the first run.
     */
    private static boolean dialogVisible = false;
    private static boolean archiveOpen = false;
    /**
     * When true, the shop uses maleSets, malePageCounts, the seqId-14 cursor item and the male image
     * ranges; when false, the female ones.
     */
    private static boolean maleShop = false;
    /**
     * Cleared on both exit paths of every panel.
     */
	/**
	 * Cleared whenever the training menu or a stage returns its panel to the default position.
	 */
    private static boolean activityOpen = false;

    /**
     * Starts at -1, which is outside every array's index range, so using it as an index before a
     * real value is assigned throws ArrayIndexOutOfBoundsException.
     */
     /**
      * Picks the next state and music track when inviting, and where the player is placed when
      * going back from the select screen.
      */
    private static int activityIndex = -1;
    
    /**
     * Index into stars of the slot that loadShop selected last.
     */
    /**
     * Index into stars, always taken from maleSets or femaleSets at position starCursor.
     */
    /**
     * Static, so every GameScene shares the same value. It indexes stars when slot 15 is
     * mirrored into a star's children and when the closing check prints child 6.
     */
    private static int dressedStar = 0;
    /**
     * Position in the set list, wrapped within 0..maxStarCursor.
     */
    private static int starCursor = 0;
    /**
     * Set true when a finished game actually raised a stat, and false when the caps blocked the
     * increase.
     */
	/**
	 * Set when a completed stage raised or lowered a star stat and cleared when the stat was
	 * already at its limit, so later code can tell whether the reward applied.
	 */
    private static boolean statRaised = false;

    /**
     * A byte holds -128 to 127, so a counter kept here wraps after 127.
     */
    /**
     * Shared by states 4 and 36. It counts the wipe frames 1 to 21 and is then set back to 0 for
     * the next wipe.
     */
    private static byte fadeStep = 0;
    /**
     * Zero-based rank slot that state 9 fills in. It is shown to the player as one-based.
     */
    public static byte rankSlot = 0;
    /**
     * Starts null, so calls on it before assignment throw NullPointerException.
     */
    private static TileMap tileMap = null;
    /**
     * Starts at -1 like activityIndex, so it is not a valid index until a non-negative value is
     * stored.
     */
    private static int chosenSlot = -1;
    /**
     * Frame counter for the loading screens of states 6 and 36. A value of 0 means the screen has
     * not started yet, and that frame clears the screen to black.
     */
    public static int loadFrame = 0;
    public static int bonus2 = 0;
    /**
     * A static field of the class's own type, starting null; creating a GameScene object does not
     * set it.
     */
    public static GameScene instance = null;
    /**
     * These three fields have package access, so code in the dream package can read and change
     * them directly.
     */
    
    
    /**
     * Read by the constructor to size xs, ys, speeds and particleShapes, so it must be set before a scene
     * is built; zero gives empty arrays.
     */
    static int capacity = 120;
    static int streakCount = 20;
    static boolean particlesMoving = true;

    /**
     * Eleven values, the same count as starNames, starProfiles and statCaps, so any index from 0 to
     * 10 is valid in all four tables. The values never decrease and mostly come in equal pairs,
     * for example costs[3] and costs[4] are both 1500 while costs[10] is 5000.
     */
    // 招募定金
    private static int[] costs = {
        1000, 1000, 1000, 1500, 1500, 2300, 2300, 3500, 3500, 5000, 5000
    };

    /**
     * An outer array of length zero: a loop over it runs no times, and reading any row, even
     * emptyTexts[0], throws ArrayIndexOutOfBoundsException.
     */
    private static final String[][] emptyTexts = new String[0][];

    /**
     * Twenty-four rows, each a separate block of lines, with row lengths from 2 up to 7. Anything
     * that prints a row has to loop to that row's own length rather than assume a fixed count.
     * Some lines contain runs of spaces inside the text, and those spaces are part of the string,
     * so trimming them changes how the line looks. Marking the field final only fixes the outer
     * reference; the rows and their strings can still be swapped out.
     */
    /**
     * Arrays of text lines. messageTexts[0] holds the opening help, and helpText is indexed by
     * activity, 0 to 5.
     */
    /**
     * Rows of text lines; paintJobOffer draws every line of the row chosen through jobRows.
     */
    private static final String[][] messageTexts = {
        {
            "  \u8fd9\u662f\u4f60\u7684\u516c\u53f8\uff0c\u9a6c\u4e0a",
            "\u5f00\u59cb\u4f60\u7684\u7ecf\u7eaa\u4eba\u751f\u6d3b\u3002",
            "\u9996\u5148\u719f\u6089\u4f60\u7684\u516c\u53f8\u3002"
        },
        {
            "  \u72d7\u4ed4\u961f\u8fd1\u65e5\u66dd\u5149\u4e86",
            "          \u7684\u9690\u79c1\uff0c",
            "\u9020\u6210\u4e25\u91cd\u7684\u540e\u679c\u3002\u5176",
            "\u77e5\u540d\u5ea6\u4e0b\u964d10\u70b9"
        },
        {
            "\u3000\u3000\u56e0\u4e3a\u4f60\u7684\u660e\u661f\u77e5",
            "\u540d\u5ea6\u4e0d\u53ca\u6211\u4eec\u7684\u9884\u671f",
            "\u6548\u679c\uff0c\u6211\u4eec\u53ea\u80fd\u652f\u4ed8",
            "\u60a8\u4e00\u534a\u7684\u62a5\u916c\u3002"
        },
        {
            "   \u5f88\u597d\uff0c\u4f60\u7684\u660e\u661f",
            "\u5b8c\u5168\u8fbe\u5230\u6211\u4eec\u7684\u8981\u6c42",
            "\u83b7\u5f97\u5168\u90e8\u7684\u62a5\u916c\u3002"
        },
        {
            "        \u7684\u77e5\u540d\u5ea6",
            "\u63d0\u9ad8\u4e8610\u70b9"
        },
        {
            "\u5f88\u597d\uff0c        \u7684\u66dd",
            "\u5149\u7387\u63d0\u9ad8\u4e86    \u70b9\u3002"
        },
        {
            "\u73b0\u5728\u6709\u4e00\u90e8\u7535\u89c6\u5267",
            "\u9700\u8981\u4e00\u4e2a\u8868\u6f14\u80fd\u529b3",
            "\u5f62\u4f53\u80fd\u529b3\u7684\u5973\u660e\u661f",
            "\u8eab\u9ad8\u8981\u6c42160cm\uff0c\u4f53",
            "\u91cd\u5927\u4e8e50kg\u3002\u5360\u7528\u5929",
            "\u65708\u5929\u3002\u62a5\u916c2500"
        },
        {
            "\u73b0\u5728\u6709\u4e00\u90e8\u7535\u5f71",
            "\u9700\u8981\u4e00\u4e2a\u8868\u6f14\u80fd\u529b7",
            "\u5f62\u4f53\u80fd\u529b8\u3001\u8eab\u9ad8",
            "170\u4ee5\u4e0a\uff0c\u4f53\u91cd\u5927\u4e8e",
            "52kg\u7684\u7537\u660e\u661f\u3002\u5360",
            "\u7528\u5929\u657010\u5929\u3002\u4ed8\u7ed9",
            "\u62a5\u916c4000\u5143\u3002"
        },
        {
            "\u73b0\u5728\u6709\u4e00\u90e8\u7535\u89c6\u5267",
            "\u9700\u8981\u4e00\u4e2a\u8868\u6f14\u80fd\u529b",
            "13\u3001\u5f62\u4f53\u80fd\u529b20\u3001",
            "\u8eab\u9ad8175cm \u3001\u4f53\u91cd",
            "\u5927\u4e8e60kg\u7684\u7537\u660e\u661f",
            "\u5360\u7528\u5929\u657016\u5929\u3002\u62a5",
            "\u916c6600\u5143\u3002"
        },
        {
            "\u6211\u4eec\u516c\u53f8\u6709\u4e2a\u76db\u5927",
            "\u7684\u5bb4\u4f1a\u3002\u5e0c\u671b\u80fd\u6709",
            "\u4e00\u4e2a\u77e5\u540d\u5ea6\u572830\u4ee5",
            "\u4e0a\u7684\u5973\u660e\u661f\u3002\u62a5\u916c",
            "3000\u5143\u3002\u9700\u8981\u5929\u6570",
            "9\u5929\u3002"
        },
        {
            "\u516c\u53f8\u51c6\u5907\u6d3e\u4e2a\u660e\u661f",
            "\u53bb\u53c2\u52a0\u9881\u5956\u665a\u4f1a",
            "\u5fc5\u987b\u8981\u4e00\u4e2a\u77e5\u540d\u5ea6",
            "\u572850\u4ee5\u4e0a\u7684\u5973\u660e\u661f",
            "\u62a5\u916c5000\u5143.\u9700\u8981",
            "12\u5929\u3002"
        },
        {
            "\u97f3\u4e50\u65e0\u9650\u5e0c\u671b\u9080",
            "\u8bf7\u6211\u4eec\u516c\u53f8\u7684\u4e00\u4e2a\u660e",
            "\u661f\u53bb\u53c2\u52a0\u665a\u4f1a\u3002\u5e0c\u671b",
            "\u6709\u4e00\u4e2a\u77e5\u540d\u5ea6\u572860\u4ee5",
            "\u4e0a\u7684\u5973\u660e\u661f\u62a5\u916c8000",
            "\u5143\u3002\u9700\u8981\u5929\u657016\u5929\u3002"
        },
        {
            "  \u7535\u89c6\u53f0\u6709\u4e2a\u8282\u76ee\u9700",
            "\u8981\u4e00\u4e2a\u6574\u4f53\u80fd\u529b\u8fbe\u5230",
            "12\u7684\u660e\u661f\u53c2\u52a0\u3002\u62a5\u916c",
            "\u662f2200\u5143\u3002\u5360\u7528\u5929\u6570",
            "6\u5929\u3002"
        },
        {
            "   \u7535\u89c6\u53f0\u60f3\u627e\u4e00\u4e2a",
            "\u660e\u661f\u505a\u4e2a\u8bbf\u95ee\uff0c\u9700\u8981",
            "\u4e00\u4e2a\u6574\u4f53\u80fd\u529b\u8fbe\u523030",
            "\u7684\u660e\u661f\u53c2\u52a0\u3002\u62a5\u916c\u662f",
            "3600\u5143\u3002\u5360\u7528\u5929\u6570",
            "8\u5929\u3002"
        },
        {
            "   \u7535\u89c6\u53f0\u505a\u4e00\u671f\u665a",
            "\u4f1a\u8282\u76ee\uff0c\u9700\u8981\u4e00\u4e2a\u6574",
            "\u4f53\u80fd\u529b\u8fbe\u523040\u7684\u660e\u661f",
            "\u62a5\u53c2\u52a0\u916c\u662f5000\u5143\u3002",
            "\u5360\u7528\u5929\u657012\u5929"
        },
        {
            "   \u8fd1\u671f\u6709\u4e00\u4e2a\u670d\u88c5\u5c55",
            "\u9700\u8981\u5f62\u4f53\u57285\u4ee5\u4e0a\u3001\u8eab",
            "\u9ad8160cm\u3001\u4f53\u91cd\u5728",
            "50kg\u4ee5\u4e0a\u7684\u6a21\u7279\uff0c\u62a5",
            "\u916c2000\u5143\u3002\u9700\u8981\u5929\u6570",
            "6\u5929\u3002"
        },
        {
            "    \u6211\u9700\u8981\u4e00\u540d\u5f62\u4f53",
            "12\u4ee5\u4e0a\u8eab\u9ad8170cm\u3001",
            "\u4f53\u91cd\u572860kg\u4ee5\u4e0a\u7684\u660e",
            "\u661f\uff0c\u62a5\u916c4000\u5143\u3002\u9700",
            "\u8981\u5929\u657010\u5929\u3002"
        },
        {
            "   \u6700\u8fd1\u9700\u8981\u4e00\u540d\u5f62",
            "\u4f53\u572820\u4ee5\u4e0a\u3001\u8eab\u9ad8",
            "172cm\u4f53\u91cd\u572862kg",
            "\u4ee5\u4e0a\u7684\u6a21\u7279\u53c2\u52a0\u4e00\u4e2a",
            "\u8d70\u79c0\u6d3b\u52a8\u62a5\u916c6000",
            "\u5143\u3002\u9700\u8981\u5929\u657015\u5929"
        },
        {
            "\u73b0\u5728\u6211\u8fd9\u6709\u4e00\u4efd\u5e7f",
            "\u544a\u3002\u9700\u8981\u7efc\u5408\u80fd\u529b",
            "10\u8eab\u9ad8160cm\u4ee5\u4e0a",
            "\u7684\u660e\u661f\u3002\u62a5\u916c2600",
            "\u5143\u3002\u5360\u7528\u5929\u65706\u5929\u3002"
        },
        {
            "\u6211\u4eec\u9700\u8981\u4e00\u4e2a\u7efc\u5408",
            "\u80fd\u529b20\u3001\u8eab\u9ad8162",
            "cm\u4ee5\u4e0a\u7684\u660e\u661f\u505a\u4e2a",
            "\u5e7f\u544a\u3002\u62a5\u916c4600\u5143",
            "\u5360\u7528\u5929\u65709\u5929\u3002"
        },
        {
            "\u6211\u4eec\u5728\u627e\u4e00\u4e2a\u7efc\u5408",
            "\u80fd\u529b30\u3001\u8eab\u9ad8170",
            "cm\u4ee5\u4e0a\u7684\u660e\u661f\u4e3a\u67d0",
            "\u4e2a\u5564\u9152\u5382\u505a\u5e7f\u544a\u3002",
            "\u62a5\u916c6600\u5143\u3002\u5360",
            "\u7528\u5929\u657012\u5929\u3002"
        },
        {
            "\u516c\u53f8\u7684\u65b0\u4ea7\u54c1\uff0c\u5e0c",
            "\u671b\u627e\u4e00\u4e2a\u660e\u661f\u51fa\u4efb",
            "\u4ee3\u8a00\u4eba\uff0c\u8981\u6c42\u660e\u661f",
            "\u7684\u5f62\u4f53\u80fd\u529b\u81f3\u5c11\u67095",
            "\u63d0\u4f9b\u62a5\u916c2400\u5143\u3002",
            "\u82b1\u8d39\u5929\u65709\u5929"
        },
        {
            "\u6211\u4eec\u60f3\u627e\u4e00\u4e2a\u5f62\u4f53",
            "\u80fd\u529b\u572812\u4ee5\u4e0a\u7684\u660e",
            "\u661f\u6765\u4e3a\u6211\u4eec\u516c\u53f8\u7684",
            "\u4ea7\u54c1\u505a\u4ee3\u8a00\uff0c\u8fd9\u91cc",
            "\u662f\u62a5\u916c4600\u5143\u3002",
            "\u82b1\u8d39\u5929\u657012\u5929\u3002"
        },
        {
            "\u6211\u4eec\u6b63\u5728\u627e\u4e00\u4e2a\u5f62",
            "\u4f53\u80fd\u529b\u572830\u4ee5\u4e0a\u7684",
            "\u660e\u661f\u6765\u4e3a\u4e00\u4e2a\u4ea7\u54c1",
            "\u4ee3\u8a00\u3002\u62a5\u916c\u662f6800",
            "\u5143\u3002\u82b1\u8d39\u5929\u657016\u5929"
        }
    };
    /**
     * Six rows of 5 to 7 lines each; the valid row indices are 0 to 5. The row lengths differ here
     * as well, so each one has to be read to its own length.
     */
    private static final String[][] helpText = {
        {
            "\u5728\u9690\u85cf\u753b\u677f\u4e0b\u5b58\u5728\u5f88\u591a",
            "\u56fe\u5f62\u3002\u6309\u52a85\u952e\u7ffb\u8f6c\u753b\u677f",
            "\u67e5\u770b\u56fe\u5f62\u627e\u5230\u4e24\u4e2a\u76f8\u540c",
            "\u7684\u56fe\u5f62\u753b\u677f\u4f1a\u56fa\u5b9a,\u5426",
            "\u5219\u753b\u677f\u518d\u6b21\u7ffb\u8f6c\u3002\u8003\u9a8c",
            "\u4f60\u7684\u8bb0\u5fc6\u529b\uff0c\u4ed4\u7ec6\u770b\u770b\u54e6"
        },
        {
            "\u5927\u5403\u6c49\u5821\uff01\u5929\u4e0a\u4e0d\u65ad\u7684",
            "\u6389\u4e0b\u6c49\u5821\u548c\u836f\u4e38\u3002\u5403\u5230",
            "\u6c49\u5821\u53ef\u4ee5\u589e\u52a0\u4f53\u91cd\uff0c\u5403",
            "\u5230\u836f\u4e38\u4f1a\u51cf\u8f7b\u4f53\u91cd\u3002\u8d76",
            "\u5feb\u5403\u5427\uff0c\u4e0d\u8981\u6d6a\u8d39\u54e6\u2026"
        },
        {
            "\u98d8\u821e\u7684\u97f3\u7b26\u5728\u7a7a\u4e2d\u98de\uff0c",
            "\u63a7\u5236\u97f3\u7b26\u7684\u98d8\u52a8\uff0c\u4f7f\u5b83",
            "\u5b89\u5168\u7684\u5230\u8fbe\u5bf9\u9762\u7684\u5587\u53ed",
            "\u53e3\u7684\u4f4d\u7f6e\u3002\u97f3\u7b26\u4f1a\u81ea\u7136",
            "\u7684\u4e0b\u6c89\uff0c\u60a8\u9700\u8981\u4f7f\u75282\u952e",
            "\u4f7f\u97f3\u7b26\u5f80\u4e0a\u98de\u8d77\uff0c\u907f\u5f00",
            "\u524d\u8fdb\u8def\u7ebf\u4e2d\u95f4\u7684\u4f11\u6b62\u7b26"
        },
        {
            "\u8ddf\u968f\u6307\u793a\u811a\u6b65\uff0c\u79fb\u52a8\u4f60",
            "\u7684\u6b65\u5b50\u3002\u6307\u793a\u7684\u811a\u6b65\u6bcf",
            "\u4e2a\u6709\u4e00\u4e2a\u65b9\u5411\uff0c\u60a8\u9700\u8981",
            "\u6309\u52a8\u76f8\u540c\u65b9\u5411\u7684\u6309\u952e\u3002",
            "\u52a0\u6cb9\u5427\uff01"
        },
        {
            "\u6839\u636e\u5de6\u4e0a\u89d2\u8868\u60c5\u6846\u7684\u6307",
            "\u793a\uff0c\u5728\u8f6c\u52a8\u7684\u8f6e\u76d8\u4e0a\u5bfb",
            "\u627e\u76f8\u540c\u7684\u8868\u60c5\u3002\u6210\u529f\u540e",
            "\u65f6\u9488\u4f1a\u53cd\u5411\u8f6c\u52a8\uff0c\u52a8\u4f5c",
            "\u4e00\u5b9a\u8981\u5feb\u54e6\u3002"
        },
        {
            "\u5728\u8dd1\u6b65\u673a\u4e0a\u575a\u6301\u4e0d\u61c8\u7684",
            "\u8fd0\u52a8\u4e0d\u505c\u7684\u6309\u52a8\u952e\u76d8\u4f7f",
            "\u81ea\u5df1\u4e0d\u6389\u4e0b\u6765\u3002\u7b14\u76f4\u65b9",
            "\u5411\u63095\u53f7\u952e\u3001\u504f\u5de6\u63094\u53f7",
            "\u952e\u3001\u504f\u53f3\u63096\u53f7\u952e\u3002\u4e00",
            "\u5b9a\u8981\u575a\u6301\u4f4f\u54e6\u3002"
        }
    };
    /**
     * Eight rows whose lengths are 4, 4, 4, 5, 5, 2, 5 and 2, so an index that works in row 4 can
     * be out of range in row 5. The last line of rows 0, 4 and 6 is the same literal, and because
     * Java interns identical string literals, all three slots point to a single String object.
     */
    private static final String[][] replyTexts = {
        {
            "\u624b\u4e0a\u6709\u597d\u7684\u660e\u661f\u6ca1\u554a",
            "\u522b\u8001\u95f2\u901b\uff0c\u8981\u5e72\u6b63\u4e8b\uff01",
            "\u751f\u610f\u4e0d\u666f\u6c14\u554a\uff0c\u4e0d\u8bf4\u62c9\uff01\u8d76\u5feb\u5e72\u6d3b\u53bb\u5427\u3002",
            "\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u6211\u7684\u5168\u90e8\u4efb\u52a1"
        },
        {
            "\u6700\u8fd1\u6ca1\u6709\u4ec0\u4e48\u6863\u671f\uff0c\u591a\u505a\u4e9b\u8bad\u7ec3\u5427\u3002",
            "\u6211\u4eca\u5929\u6f02\u4eae\u5417\uff1f",
            "\u4f60\u8981\u7ed9\u6211\u4e70\u8863\u670d\u554a",
            "\u6211\u662f\u4e0d\u662f\u80d6\u4e86\u597d\u591a\u554a\u3002"
        },
        {
            "\u5fc3\u60c5\u4e0d\u597d\uff0c\u522b\u7406\u6211\uff01",
            "\u627e\u6211\u6709\u4e8b\u5417\uff1f",
            "\u6211\u7684\u4e0b\u4e00\u4e2a\u4e13\u8f91\u5feb\u8981\u51fa\u4e86\u5427\uff1f",
            "\u6211\u6b63\u5728\u60f3\u6211\u7684\u4e0b\u4e00\u9996\u4e3b\u6253\u6b4c\u3002"
        },
        {
            "\u8bf7\u8ba9\u4e00\u8ba9\u597d\u5417\uff1f",
            "\u522b\u6321\u7740\u6211\u7684\u8def,\u6211\u8d76\u65f6\u95f4\u554a\u3002",
            "\u5148\u751f\uff0c\u53bb\u6211\u4eec\u7684\u670d\u88c5\u5e97\u770b\u770b\u5427\u3002",
            "\u770b\u4f60\u7684\u6837\u5b50\u597d\u50cf\u5728\u627e\u4eba\u554a\uff1f",
            "\u4f60\u770b\u5230\u6211\u7684\u5c0f\u72d7\u4e86\u5417\uff1f"
        },
        {
            "\u6700\u8fd1\u6ca1\u5565\u8282\u76ee\uff0c\u53bb\u67e5\u8be2\u4e0b\u4f60\u7684\u660e\u661f\u72b6\u51b5\u5427\u3002",
            "\u542c\u8bf4\u6700\u8fd1\u6b65\u884c\u8857\u6709\u597d\u591a\u6f02\u4eae\u7684\u8863\u670d\uff0c\u4f60\u53bb\u4e70\u4e86\u5417\uff1f",
            "\u5475\u5475\u2026\u8001\u677f\u65e9\u554a",
            "\u591a\u8bad\u7ec3\u4f60\u7684\u660e\u661f\uff0c\u660e\u661f\u624d\u80fd\u63a5\u5230\u66f4\u591a\u7684\u4efb\u52a1\u54e6",
            "\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u6211\u7684\u5168\u90e8\u4efb\u52a1"
        },
        {
            "\u6b22\u8fce\u5149\u4e34\u5973\u88c5\u5e97\uff0c\u8fdb\u6765\u770b\u770b\u5427\u3002",
            "\u6b22\u8fce\u5149\u4e34\u7537\u88c5\u5e97\uff0c\u8fdb\u6765\u9009\u8d2d\u5427\u3002"
        },
        {
            "\u51fa\u6765\u7ed9\u660e\u661f\u4e70\u8863\u670d\u5417\uff1f\u660e\u661f\u7684\u5f62\u8c61\u662f\u6700\u91cd\u8981\u7684\u3002",
            "\u8857\u4e0a\u8bf4\u4e0d\u5b9a\u80fd\u53d1\u73b0\u51e0\u4e2a\u6709\u660e\u661f\u6f5c\u529b\u7684\u4eba\uff0c\u4ed4\u7ec6\u627e\u627e\u54e6\u3002",
            "\u51fa\u6765\u8d70\u8d70\u6563\u6563\u5fc3\uff0c\u786e\u5b9e\u611f\u89c9\u4e0d\u9519\u3002",
            "\u627e\u5230\u597d\u7684\u660e\u661f\u8bb0\u7684\u627e\u6211\uff0c\u6211\u5e2e\u4f60\u5305\u88c5\u3002",
            "\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u6211\u7684\u5168\u90e8\u4efb\u52a1"
        },
        {
            "\u522b\u6025\u7740\u51fa\u95e8\uff0c\u5148\u5728\u516c\u53f8\u8f6c\u8f6c\u5427\u3002",
            "\u60a8\u4e0d\u80fd\u51fa\u53bb\uff0c\u82cf\u73ca\u8fd8\u6ca1\u63a5\u5230\u4efb\u52a1\u5462\u3002"
        }
    };
    /**
     * Twenty-four rows, the same number as messageTexts, with 2 to 7 lines in each. The same
     * row-length rule applies: read each row to its own length, since for example row 14 has only
     * two lines while row 6 has seven.
     */
    private static final String[][] dialogTexts = {
        {
            "\u64cd\u4f5c\u65b9\u5411\u952e\u6765\u79fb\u52a8\u4eba",
            "\u7269\u3002\u73b0\u5728\u79fb\u52a8\u4eba\u7269\u5230",
            "\u524d\u53f0\u90a3\u91cc\uff0c\u4e86\u89e3\u4e00\u4e9b",
            "\u516c\u53f8\u7684\u57fa\u672c\u60c5\u51b5\u3002"
        },
        {
            "\u73b0\u5728\u4f60\u62e5\u6709\u4e00\u4f4d\u660e\u661f",
            "\u5728\u529e\u516c\u5ba4\u7684\u7535\u8111\u4e0a\u53ef",
            "\u4ee5\u67e5\u770b\u8be5\u660e\u661f\u7684\u8d44\u6599",
            "\u6211\u4eec\u4e24\u4e2a\u5206\u522b\u8d1f\u8d23\u524d",
            "\u53f0\u7684\u4e0d\u540c\u7684\u4efb\u52a1\u3002\u8bb0",
            "\u5f97\u5e38\u6765\u627e\u6211\u4eec\u54e6\u3002"
        },
        {
            "\u82cf\u73ca\u662f\u4f60\u73b0\u5728\u62e5\u6709",
            "\u7684\u7b2c\u4e00\u4f4d\u660e\u661f\uff0c\u5148",
            "\u66ff\u5979\u53bb\u63a5\u4e00\u4ef6\u4efb\u52a1",
            "\u5427\uff0c\u5728\u524d\u53f0\u6216\u5e26\u58a8",
            "\u955c\u7684\u4eba\u4ea4\u8c08\uff0c\u8fd0\u6c14",
            "\u597d\u5c31\u80fd\u63a5\u5230\u4efb\u52a1\u3002"
        },
        {
            "\u548c\u7a7f\u9ed1\u8863\u670d\u7684\u4eba\u4ea4\u8c08",
            "\u53ef\u4ee5\u63a5\u5230\u5404\u79cd\u660e\u661f\u4efb",
            "\u52a1\uff0c\u901a\u8fc7\u4efb\u52a1\u6765\u8d5a\u66f4",
            "\u591a\u7684\u94b1\u3002\u6bcf\u4e2a\u4eba\u5177\u6709",
            "\u4e0d\u540c\u7684\u4efb\u52a1"
        },
        {
            "\u660e\u661f\u592a\u5c11\u5417\uff1f\u7ed9\u82cf\u73ca",
            "\u627e\u4e2a\u4efb\u52a1\uff0c\u5c31\u80fd\u51fa\u53bb",
            "\u6b65\u884c\u8857\u8f6c\u4e00\u8f6c\u3002\u8fd0\u6c14",
            "\u597d\u7684\u8bdd\u4f1a\u53d1\u73b0\u66f4\u591a\u5f85",
            "\u53d1\u6398\u7684\u660e\u661f\u3002"
        },
        {
            "\u6b65\u884c\u8857\u6709\u7537\u88c5\u5e97\u548c\u5973",
            "\u88c5\u5e97\uff0c\u8fdb\u53bb\u901b\u901b\uff0c\u7ed9",
            "\u660e\u661f\u4eec\u6dfb\u7f6e\u4e9b\u6f02\u4eae\u7684",
            "\u8863\u670d\u5427\u3002"
        },
        {
            "\u8bb0\u5f97\u7ed9\u660e\u661f\u8fdb\u884c\u8bad\u7ec3",
            "\u821e\u8e48\u548c\u8868\u60c5\u8bad\u7ec3\u80fd\u589e",
            "\u5f3a\u8868\u6f14\u80fd\u529b;\u5316\u5986\u80fd\u589e",
            "\u5f3a\u5f62\u4f53\u80fd\u529b\uff1b\u97f3\u5f8b\u8bad",
            "\u7ec3\u53ef\u4ee5\u589e\u5f3a\u6f14\u5531\u80fd\u529b",
            "\u8bad\u7ec3\u4f60\u7684\u660e\u661f\uff0c\u624d\u80fd",
            "\u63a5\u5230\u66f4\u591a\u7684\u4efb\u52a1\u3002"
        },
        {
            "\u6b22\u8fce\u52a0\u5165\u68a6\u5de5\u573a\u660e\u661f",
            "\u5a31\u4e50\u516c\u53f8\uff0c\u6211\u662f\u4f60\u7684",
            "\u5c0f\u79d8\u4e66\u3002\u662f\u5426\u9700\u8981\u6211",
            "\u7ed9\u4f60\u4ecb\u7ecd\u4e00\u4e0b\u516c\u53f8\uff1f"
        },
        {
            "\u8fd9\u91cc\u662f\u4f60\u7684\u529e\u516c\u5ba4",
            "\u4f60\u5728\u8fd9\u91cc\u53ef\u4ee5\u4ece\u7535",
            "\u8111\u4e2d\u67e5\u770b\u5230\u660e\u661f\u7684",
            "\u8d44\u6599\u548c\u72b6\u6001\u3002"
        },
        {
            "\u8fd9\u91cc\u662f\u660e\u661f\u8bad\u7ec3\u95f4",
            "\u53ef\u4ee5\u8fdb\u884c\u7684\u8bad\u7ec3\u6709",
            "\u821e\u8e48\u3001\u5316\u5986\u3001\u51cf\u80a5\u3001",
            "\u589e\u80a5\u7b49\u8bad\u7ec3\u3002\u901a\u8fc7",
            "\u8bad\u7ec3\uff0c\u660e\u661f\u7684\u5c5e\u6027",
            "\u53ef\u4ee5\u83b7\u5f97\u63d0\u5347\u3002"
        },
        {
            "\u8fd9\u91cc\u662f\u660e\u661f\u6f14\u7ece\u95f4",
            "\u5728\u8fd9\u91cc\u53ef\u4ee5\u8fdb\u884c\u6f14",
            "\u5531\u548c\u8868\u6f14\u7684\u7ec3\u4e60\uff0c",
            "\u63d0\u5347\u660e\u661f\u7684\u5c5e\u6027\u3002"
        },
        {
            "\u8fd9\u91cc\u662f\u524d\u53f0\uff0c\u4ece\u524d",
            "\u53f0\u7684\u5c0f\u59d0\u90a3\u91cc\u53ef\u4ee5",
            "\u63a5\u5230\u660e\u661f\u7684\u4efb\u52a1\uff0c",
            "\u4f60\u8981\u505a\u7684\u5c31\u662f\u5305\u88c5",
            "\u597d\u660e\u661f\uff0c\u901a\u8fc7\u5404\u79cd",
            "\u4efb\u52a1\u6765\u8d5a\u94b1\u3002"
        },
        {
            "\u8fd8\u6709\u90a3\u4e9b\u6234\u58a8\u955c\u7684",
            "\u4eba\u4e5f\u63d0\u4f9b\u4e86\u4e30\u5bcc\u7684",
            "\u4efb\u52a1\uff0c\u968f\u65f6\u90fd\u53ef\u4ee5",
            "\u53bb\u627e\u4ed6\u4eec\u4ea4\u8c08\uff0c\u63a5",
            "\u53d7\u4ed6\u4eec\u63d0\u4f9b\u7684\u4efb\u52a1"
        },
        {
            "\u6700\u540e\u8981\u8bf4\u7684\u5c31\u662f\uff0c",
            "\u7ecf\u5e38\u53bb\u53bb\u6b65\u884c\u8857\uff0c",
            "\u90a3\u91cc\u53ef\u4ee5\u53d1\u73b0\u6316\u6398",
            "\u51fa\u5f88\u591a\u660e\u661f\uff0c\u8fd8\u6709",
            "\u7ed9\u660e\u661f\u8d2d\u4e70\u65b0\u7684\u670d",
            "\u88c5\u3002"
        },
        {
            "\u4f60\u662f\u5426\u5bf9\u516c\u53f8\u4e86\u89e3",
            "\u4e86\uff1f"
        },
        {
            "\u5f88\u9057\u61be\uff0c\u4f60\u7684\u660e\u661f",
            "\u8fd8\u4e0d\u80fd\u63a5\u8fd9\u4e48\u9ad8\u7ea7",
            "\u7684\u4efb\u52a1\u3002\u5148\u8ba9\u660e\u661f",
            "\u7ec3\u4e60\u7ec3\u4e60\uff0c\u63d0\u9ad8\u660e",
            "\u661f\u7684\u5c5e\u6027\uff0c\u8fd9\u6837\u624d",
            "\u80fd\u63a5\u5230\u66f4\u591a\u7684\u4efb\u52a1"
        },
        {
            "\u82cf\u73ca\u7684\u5c5e\u6027\u8fd8\u8fbe\u4e0d",
            "\u5230\u4efb\u52a1\u7684\u8981\u6c42\uff0c\u5148",
            "\u53bb\u5bf9\u5979\u8fdb\u884c\u4e00\u4e9b\u5c0f",
            "\u7684\u8bad\u7ec3\uff0c\u63d0\u5347\u5979\u7684",
            "\u5c5e\u6027\u540e\u518d\u6765\u63a5\u8fd9\u4e2a",
            "\u4efb\u52a1\u5427\u3002"
        },
        {
            "\u5f88\u597d\uff0c\u82cf\u73ca\u53bb\u505a\u4efb",
            "\u52a1\u4e86\uff0c\u90a3\u4e48\u5979\u5728\u8fd9",
            "\u6bb5\u65f6\u95f4\u91cc\u4e0d\u80fd\u505a\u5176",
            "\u4ed6\u4e8b\u60c5\uff0c\u8ba9\u6211\u4eec\u53bb",
            "\u6b65\u884c\u8857\u627e\u627e\u65b0\u7684\u660e",
            "\u661f\u5427\u3002"
        },
        {
            "\u770b\u5230\u6b65\u884c\u8857\u4e0a\u9762\u90a3",
            "\u4e9b\u5149\u5f69\u593a\u76ee\u7684\u4eba\u4e48",
            "\u53bb\u548c\u4ed6\u4eec\u8c08\u8c08\uff0c\u5982",
            "\u679c\u5979\u4eec\u613f\u610f\uff0c\u5c31\u80fd",
            "\u6210\u4e3a\u4f60\u7684\u660e\u661f\u3002"
        },
        {
            "\u65b0\u7684\u660e\u661f\uff0c\u9700\u8981\u82b1",
            "\u8d39\u4e00\u5927\u7b14\u94b1\u6765\u5305\u88c5",
            "\u5982\u679c\u8d44\u91d1\u4e0d\u8db3\uff0c\u90a3",
            "\u5c31\u4e0d\u80fd\u5f97\u5230\u65b0\u7684\u660e",
            "\u661f\u3002"
        },
        {
            "\u5f88\u597d\uff0c\u6709\u4e86\u65b0\u7684\u660e",
            "\u661f\uff0c\u53ef\u4ee5\u9996\u5148\u57f9\u517b",
            "\u4ed6\u4eec\uff0c\u63d0\u5347\u5c5e\u6027\uff0c",
            "\u4e5f\u53ef\u4ee5\u8ba9\u4ed6\u4eec\u53bb\u63a5",
            "\u4efb\u52a1\uff0c\u8fd9\u5c31\u770b\u4f60\u8fd9",
            "\u4f4d\u7ecf\u7eaa\u4eba\u7684\u5b89\u6392\u4e86"
        },
        {
            "\u597d\u4e86\uff0c\u63a5\u4e0b\u6765\u7684\u5de5",
            "\u4f5c\u5c31\u9760\u4f60\u4e86\uff0c\u52a0",
            "\u6cb9\uff01"
        },
        {
            "\u7531\u4e8e\u4f60\u7ba1\u7406\u4e0d\u5584\uff0c",
            "\u516c\u53f8\u7684\u8d44\u91d1\u51fa\u73b0\u4e86",
            "\u95ee\u9898\u3002\u516c\u53f8\u5df2\u7ecf\u5012",
            "\u95ed\u4e86\u3002\u6e38\u620f\u7ed3\u675f\u3002"
        },
        {
            "\u606d\u559c\uff01\uff01\u5728\u4f60\u7684\u52aa",
            "\u529b\u7ecf\u8425\u4e0b\u3002\u516c\u53f8\u5df2",
            "\u7ecf\u8d70\u4e0a\u6b63\u8f68\u3002\u60a8\u83b7",
            "\u5f97\u4e86\u6e38\u620f\u7684\u80dc\u5229\u3002"
        }
    };

    /**
     * Eleven entries, matching the row count of costs, starProfiles and statCaps, so one index from
     * 0 to 10 reaches a matching position in each table.
     */
    /**
     * Name given to a new star, indexed by its slot.
     */
    private static final String[] starNames = {
        "\u82cf\u73ca", "\u6770\u745e\u5fb7", "\u827e\u8fbe", "\u9edb\u6bd4", "\u8d5b\u95e8", "\u4e54\u5b89\u5a1c", "\u6606\u897f",
        "\u73cd\u59ae\u4f5b", "\u6234\u5c14", "\u4e3d\u838e", "\u6cd5\u5170\u514b"
    };

    /**
     * Eleven rows of six values each. In every row shown, the sixth value is either 0 or 1. The
     * values are stored as long even though every one is small, so copying one into an int or byte
     * needs an explicit cast.
     */
    /**
     * One row per star slot: columns 0 and 1 fill the values shown on the height and weight rows,
     * 2 to 4 the three stats, and column 5 the isMale choice, where 0 means false.
     */
    private static final long[][] starProfiles = {
        {
            0x000000A2, 0x00000034, 0x00000002, 0x00000005, 0x00000003, 0x00000000
        },
        {
            0x000000B3, 0x00000044, 0x00000004, 0x00000002, 0x00000009, 0x00000001
        },
        {
            0x000000AA, 0x0000002F, 0x00000001, 0x00000002, 0x00000007, 0x00000000
        },
        {
            0x000000AC, 0x0000002F, 0x00000002, 0x00000005, 0x00000003, 0x00000000
        },
        {
            0x000000B4, 0x00000048, 0x00000001, 0x00000009, 0x0000000A, 0x00000001
        },
        {
            0x000000A3, 0x00000030, 0x0000000F, 0x00000003, 0x00000007, 0x00000000
        },
        {
            0x000000AE, 0x00000040, 0x00000002, 0x0000000F, 0x00000008, 0x00000001
        },
        {
            0x000000A8, 0x00000032, 0x00000012, 0x00000008, 0x00000004, 0x00000000
        },
        {
            0x000000A8, 0x0000003E, 0x0000000C, 0x00000011, 0x00000001, 0x00000001
        },
        {
            0x000000AA, 0x0000002B, 0x00000014, 0x0000000A, 0x00000005, 0x00000000
        },
        {
            0x000000AA, 0x00000042, 0x00000017, 0x00000005, 0x00000007, 0x00000001
        }
    };

    /**
     * Eleven rows of four values, all between 5 and 90. The row count matches the other
     * eleven-entry tables, so the same index 0 to 10 can be used to read all of them.
     */
    /**
     * Per star: columns 0 to 2 are limits for each stat and column 3 a limit for their sum; a
     * value at or above its limit is drawn with drawSmallNumber.
     */
    // Per-star caps: [0] face stat, [2] dance stat, [3] combined stats.
	/**
	 * Per-star caps read as statCaps[selectedStar][n]: column 1 caps singingSkill, column 2 caps
	 * figureSkill, and column 3 bounds the sum actingSkill+singingSkill+figureSkill.
	 */
    private static final long[][] statCaps = {
        {
            7, 30, 8, 35
        },
        {
            10, 10, 35, 45
        },
        {
            20, 10, 35, 55
        },
        {
            50, 10, 20, 70
        },
        {
            45, 35, 10, 80
        },
        {
            60, 30, 10, 90
        },
        {
            15, 5, 40, 50
        },
        {
            5, 25, 40, 60
        },
        {
            10, 45, 20, 65
        },
        {
            30, 50, 5, 75
        },
        {
            55, 30, 15, 85
        }
    };
    /**
     * Package access, starting false; code in the same package can set it directly.
     */
    static boolean ended = false;

    /**
     * Starts at 0; it is a plain int, so any value can be stored in it.
     */
    private static int state = 0;

    /**
     * These four timing fields are longs starting at 0L, so they can hold values beyond the int
     * range without wrapping.
     */
    private static long elapsed = 0L;
    private static long startTime = 0L;
    private static long lastTime = 0L;
    private static long pauseTime = 0L;
    /**
     * Marks maxStarCursor as already computed for this shop visit. It is cleared on exit so the next
     * visit recomputes it.
     */
    private static boolean maxStarCursorReady = false;

    /**
     * Like the fields above, these all start at 0L, and each is written separately, so one being
     * set says nothing about the others.
     */
    private static long frameTime = 0L;
    private static long tickTime = 0L;
    private static long waitStart = 0L;
    private static long delayTime = 0L;
    private static long endTime = 0L;
    /**
     * Set on every purchase attempt, whether it succeeds or fails.
     */
    private static boolean dialogOpen = false;
    /**
     * Starts at 0, which is a valid first index, unlike the -1 start used by activityIndex and
     * chosenSlot.
     */
    private static int taskIndex = 0;
	/**
	 * True while the music game has a live projectile and obstacle; clearing it makes the next
	 * frame spawn a fresh pair.
	 */
    private static boolean projectileLive = false;
    private static int selectedTask = 0;

    /**
     * These three map tables are public and null until assigned, so any code can replace them, and
     * reading one before it is set throws NullPointerException.
     */
   /**
    * Public and static, so any class can read or replace these arrays. They hold null until
    * assigned.
    */
    public static int[][][] mapData = null;
    public static byte[][] backgroundRows = null;
    public static byte[][] animFrames = null;
    /**
     * Starts at -1, which is not a valid index into the map tables above.
     */
    private static int currentMap = -1;
/*
 * Drives the loading steps of the game scene and draws its transition wipe. The constructor resets
 * the shared counters and initials, loads the digit and clothes images, and queues state 6.
 * loadStage rebuilds the player, the first star and the level map, then queues state 1.
 * loadShop picks a star to dress and fills the static shopSprites vector for the dressing screen,
 * queuing state 15 or falling back to 1. Steps hand over by writing nextState rather than calling
 * each other, and static fields such as currentLevel, starCount, images and instance are
 * shared with other screens.
 */
           
	// --- 数字显示 ---
	private Image digitsImage;
    private Image maxNumImage;     
    /**
     * Portrait sprite, reinitialised from image 51 or 53 only when needRedraw is set, then drawn
     * at its own posX and posY.
     */
    Sprite portraitSprite = new Sprite();                
    
    private int passedKey = 0;
    /**
     * Row of the category menu, clamped to 0..4.
     */
    /**
     * Selects the outer branch of previewFemaleItem, 0 to 4. Any other value writes no slot, and only the
     * closing slot 6 check runs.
     */
    /**
     * category selects the outer branch of previewMaleItem and categoryRow the inner one; a pair with
     * no case changes no slot.
     */
    private int category = 0; 
    /**
     * Starts at -2, so the check for 5 in loadStage is false until something else sets it; the
     * first type 1 stage sets it to 18.
     */
    /**
     * Position in the dialog script. -2 is the opening help screen and -1 waits for the 10-frame
     * cue; other values are set directly to pick a message.
     */
    /**
     * Stage counter: set to 20 after a recruitment, to 16 when the first help message closes, and
     * moved from 3 to 4 when the archive closes.
     */
    /**
     * Scene progress counter; updateSprites moves it from 0 to 1 on the first table contact and to
     * 2 after a kind-2 sprite is released, and tests values such as 4.
     */
    private int stage = -2;    
    private byte[] particleShapes;  
    /**
     * rainSeeded and snowSeeded make drawRain and drawSnow seed their particles only on the first call.
     */
    private boolean rainSeeded;
    /**
     * Shop depth: 0 selects set and category, 1 selects a row (categoryRow), 2 pages through variants.
     * Back from 0 goes below zero, which is the exit.
     */
    private int shopDepth = 0;    
    
    
    /**
     * Resets the static dayCount and progress counters, so building a new scene also clears values
     * other screens read through the static fields.
     */
    public GameScene() {
        currentLevel = 0;
        count = 0;
        starCount = 1;
        loadStep = 0;
        
        loadFrame = 0;
        bonus2 = 0;
        initials[0] = 'A';
        initials[1] = 'A';
        initials[2] = 'A';
        
        charBuffer[0] = 'A';
        charBuffer[1] = 'A';
        charBuffer[2] = 'A';
        
        paused = false;
        drawing = true;
       
        
        xs = new int[capacity];
        ys = new int[capacity];
        speeds = new int[capacity];
        particleShapes = new byte[capacity];
        rainSeeded = false;
        snowSeeded=false;
       
        baseSpeed = 3;
        frameDelay = 20;
        
        instance = this;
   	  
        tileMap = new TileMap();
        
        // Images are loaded only while still null; any exception is swallowed and leaves that
        // image null.
        try{
        	
        	if (digitsImage == null) {
                digitsImage = Image.createImage(
                		"/res/num.png");
            }
        	if (maxNumImage == null) {
                maxNumImage = Image.createImage(
                		"/res/maxnum.png");
            }
        	if (clothesImage == null) {
                clothesImage = Image.createImage(
                		"/res/bg_clothes.png");
            }
        	
        }catch(Exception e){
        }
       
        recruitSprite = new Sprite();
        
        
        // The first step this scene asks for after construction.
        nextState = 6;  

    }
	
    /**
     * type selects the player start: 0 places it at (76, 454) with animation 5, 1 at (26, 140)
     * with animation 6, and any other value keeps the previous player.
     */
    private void loadStage(int type) {
        Sprite sprite; 
        // Stops every pooled sprite in spriteLayers before the new stage adds its own.
        for (int i = groupSizes.length - 1; i >= 0; i--) {
            for (int j = groupSizes[i] - 1; j >= 0; j--) {
                spriteLayers[i][j].active = false;
            }
        }
        System.gc();
        frameTicks = 0;
        if (type == 0) {
            player = null;
            player = new Sprite();
            player.init(new int[] { playerAnimSlot, 4, 0, 0, 0 });
            player.flipFlags = 1;
            player.setAnimation(5);
            player.posX = 76;
            player.posY = 454;
            placeInSlot(player, 2);
        } else if (type == 1) {
            player = null;
            player = new Sprite();
            player.init(new int[] { playerAnimSlot, 4, 0, 0, 0 });
            player.posX = 26;
            player.posY = 140;
            player.flipFlags = 3;
            player.setAnimation(6);
            placeInSlot(player, 2);
        }
        // Only runs while slot 0 is empty, so later calls keep the existing first star and its
        // stats.
        if (stars[0] == null) {
            dayCount = 1;
            stars[0] = new Sprite();
            if (!MainCanvas.richStart) {
                money = 2000L;
                stars[0].actingSkill = starProfiles[0][2];
                stars[0].singingSkill = starProfiles[0][3];
                stars[0].figureSkill = starProfiles[0][4];
            } else {
                money = 100000L;
                stars[0].actingSkill = 50L;
                stars[0].singingSkill = 50L;
                stars[0].figureSkill = 50L;
            }
            stars[0].heightCm = starProfiles[0][0];
            stars[0].weightKg = starProfiles[0][1];
            stars[0].label = starNames[0];
            stars[0].isMale = false;
            // Sixteen children match the size of activeSlots; child 14 is then replaced by a
            // preset sprite that starts animating.
            for (int i = 0; i < 16; i++) {
                stars[0].children[i] = new Sprite();
            }
            sprite = new Sprite();
            sprite.init(new int[] { 17, 0, 0, 152, 191 });
            sprite.lastAnim = 11;
            sprite.active = true;
            stars[0].children[14] = sprite;
        }
        // loadState runs only once because GameMenuScreen.newGame is set afterwards; justInit
        // then makes the camera block below skip this first pass.
        if (!GameMenuScreen.newGame) {
            loadState();
            justInit = true;
            GameMenuScreen.newGame = true;
            if (MainCanvas.richStart) {
                money += 100000L;
                // Every stars entry below starCount must be non-null at this point or this loop
                // fails.
                for (int i = 0; i < starCount; i++) {
                    stars[i].actingSkill = 50L;
                    stars[i].singingSkill = 50L;
                    stars[i].figureSkill = 50L;
                }
            }
        } else {
            justInit = false;
        }	
        // The same currentLevel, as loadState may have set it, picks the music and the level map.
        if (currentLevel == 0) {
            MainCanvas.playTrack(0);
        } else if (currentLevel == 1) {
            MainCanvas.playTrack(1);
        }
        // load the map of the current level
        TileMap.reset();
    	TileMap.loadLevel(currentLevel);
    	
            if (!justInit) {
                if (type == 1) {
                    // Random.nextInt can be negative, so this remainder lies between -2 and 2.
                    weatherKind = new Random().nextInt() % 3;
                   
                   
                    // Keeps the player 120 pixels from the left edge, e.g. posX 200 gives cameraX
                    // 80, while posX 26 leaves the camera at 0.
                    if (player.posX > 120) {
                        TileMap.cameraX = player.posX - 120;
                    } else {
                        TileMap.cameraX = 0;
                    }
                    TileMap.cameraY = 0;
                    if (stage == 5) {
                      
                        dialogVisible = true;
                    }
                    // The first type 1 stage always shows the dialog and moves stage to 18,
                    // so this block runs once per scene object.
                    if (firstStreetVisit) {
                      
                        
                        dialogVisible = true;
                        stage = 18;
                        firstStreetVisit = false;
                    }
                } else if (type == 0) {
                    weatherKind = 2;
                    TileMap.cameraX = 0;
                    // Shows the bottom 320 pixels of the map, e.g. 30 rows of 16 pixels give
                    // cameraY 480 - 320 = 160.
                    TileMap.cameraY = TileMap.mapRows * TileMap.tileHeight - MainCanvas.SCREEN_HEIGHT;
                }
            }
        // Scene sprites are added only after the map is loaded: first the walking people, then
        // the objects of the map page.
        addPeople();

        
        addSceneSprites();
        nextState = 1;
    }

    /**
     * Selects the star to dress and loads the images and sprites of the dressing screen.
     */
    private void loadShop(Graphics graphics) {
        // maleShop decides which slots qualify: when false the first slot with isMale false is
        // chosen, when true the first slot with isMale true.
        if (!maleShop) {
            int i;
            for (i = 0; i < starCount; i++) {
                if (stars[i] != null && !stars[i].isMale) {
                    dressedStar = i;
                    for (int j = 0; j < 16; j++) {
                        activeSlots[j] = stars[dressedStar].children[j];
                    }
                    player.posY = 90;
                    MainCanvas.playTrack(2);
                    nextState = 15;
                    break;
                }
            }
            // No matching slot: fall back to state 1 and return without loading any art.
            if (i == starCount) {
                nextState = 1;
                return;
            }
        } else {
            int i;
            for (i = 0; i < starCount; i++) {
                if (stars[i] != null && stars[i].isMale) {
                    dressedStar = i;
                    for (int j = 0; j < 16; j++) {
                        activeSlots[j] = stars[dressedStar].children[j];
                    }
                    player.posY = 90;
                    MainCanvas.playTrack(2);
                    nextState = 15;
                    break;
                }
            }
            // With no match, the track still starts and posY becomes 90, but the next check
            // overwrites nextState with 1 and returns.
            if (i == starCount) {
                player.posY = 90;
                MainCanvas.playTrack(2);
                nextState = 15;
            }
            if (i == starCount) {
                nextState = 1;
                return;
            }
        }

        // Counters for the dressing screen restart at zero for each selected slot.
        this.shopDepth = 0;
        this.category = 0;
        this.passedKey = 0;
       
       
        // backgroundImage is reloaded on every call, while images entries are loaded only when
        // null and so persist between calls; an exception stops the remaining additions and falls
        // back to state 1.
        try {
            backgroundImage = Image.createImage(
            		"/res/bg_clothes.png"
            		);
            if(images[42] == null){            
            	images[42] = Image.createImage("/res/42.png");
            }
            	
            Sprite sprite = new Sprite();
            sprite.init(new int[] { 42, 6, 0, 2, 105 });
            shopSprites.addElement(sprite);
            
            sprite = new Sprite();
            if (maleShop) {
                // Covers images 18 through 31, then adds 5, 6, 7, 14, 15 and 47 for this mode.
                for (int i = 18; i < 32; i++)
                {
                	if(images[i]==null){
                		images[i] = Image.createImage("/res/" + i + ".png");
                	}
                }
                
                if(images[5]==null)
                	images[5] = Image.createImage("/res/5.png");
                
                if(images[6]==null)                
                	images[6] = Image.createImage("/res/6.png");
                
                if(images[7]==null)
                	images[7] = Image.createImage("/res/7.png");
              	            
                if(images[14]==null)
                	images[14] = Image.createImage("/res/14.png");
               
                if(images[15]==null)
                	images[15] = Image.createImage("/res/15.png");
                
                
                if(images[47]==null)
                	images[47] = Image.createImage("/res/47.png");
                            	
                sprite.init(new int[] { 14, 0, 0, 150, 179 });
            } else {
                // Loads 4 through 17 except 5, 6 and 7, which the other branch loads.
                for (int i = 4; i < 18; i++) {
                	
                	if(i!=7&&i!=5&&i!=6)
                		if(images[i]==null)
                			images[i] = Image.createImage("/res/" + i + ".png");
                }
                
                // Covers 31 through 41; image 31 is also loaded by the maleShop branch.
                for (int i = 31; i < 42; i++) {
                    if(images[i]==null)
                		images[i] = Image.createImage("/res/" + i + ".png");
                }
                
                if(images[48]==null)
                	images[48] = Image.createImage("/res/48.png");
             
                sprite.init(new int[] { 16, 0, 0, 152, 191 });
            }
            shopSprites.addElement(sprite);



            sprite = new Sprite();
            sprite.init(new int[] { 42, 0, 0, 30, 105 });
            shopSprites.addElement(sprite);
                     
            sprite = new Sprite();
            // The fourth sprite depends on maleShop the same way as the second, using image 47 or 48
            // loaded above.
            if (maleShop) {
            	sprite.init(new int[] { 47, 0, 0, 150,255});
            } else {   
                sprite.init(new int[] { 48, 0, 0, 150, 245 });
            }
            shopSprites.addElement(sprite);
            
            sprite = new Sprite();
            sprite.init(new int[] { 42, 1, 0, 43, 83 });
            shopSprites.addElement(sprite);

            sprite = new Sprite();
            sprite.init(new int[] { 42, 9, 0, -50, 0 });
            shopSprites.addElement(sprite);

            
        } catch (Exception e) {
            nextState = 1;
        }
    }
  

    /**
     * Adds the fixed sprites of the current level's scene.
     */
	private void addPeople() {
        // Positions here are level coordinates; every sprite goes into slot group 2 through
        // placeInSlot.
        if (currentLevel == 1) {
            Sprite sprite = new Sprite();
            sprite.init(new int[] { 49, 0, 0, 550, 186 });
            sprite.patrolRoute = 1;
            placeInSlot(sprite, 2);
            sprite = new Sprite();
            sprite.init(new int[] { 49, 0, 0, 300, 134 });
            sprite.patrolRoute = 2;
            placeInSlot(sprite, 2);

            sprite = new Sprite();
            sprite.init(new int[] { 52, 0, 0, 606, 136 });
            placeInSlot(sprite, 2);
            
            sprite = new Sprite();
            sprite.init(new int[] { 52, 0, 0, 206, 100 });
            sprite.setAnimation(4);
            sprite.patrolRoute = 2;
            placeInSlot(sprite, 2);
            
            
            sprite = new Sprite();
            sprite.init(new int[] { 52, 0, 0, 442, 100 });
            sprite.setAnimation(4);
            sprite.patrolRoute = 2;
            placeInSlot(sprite, 2);
            
            
            // With only one outfit slot the choice is forced to 6, so the first unlock sprite
            // always appears.
            int maxKey = MainCanvas.randomInRange(6, 8);
            sprite = new Sprite();
            if (starCount == 1) {
                maxKey = 6;
            }
            // Limiting starCount to below 11 keeps the lookup within the 11 slots of stars; e.g.
            // starCount 3 with maxKey 8 reads starProfiles[3][5] to choose between images 51 and 53.
            if ((maxKey == 6 || maxKey == 8) && starCount < 11) {
                if (starProfiles[starCount][5] != 0L) {
                    sprite.init(new int[] { 51, 0, 0, 601, 135 });
                } else {
                    sprite.init(new int[] { 53, 0, 0, 601, 188 });
                }
                // For the first slot the sprite is moved from its default spot to (70, 190).
                if (starCount == 1) {
                    sprite.posX = 70;
                    sprite.posY = 190;
                }
            } else {
                sprite.init(new int[] { 52, 0, 0, 640, 180 });
            }
            placeInSlot(sprite, 2);
        } else if (currentLevel == 0) {
            // Start position is randomised each load, posX in 250..340 and posY in 80..130, with
            // a step of 2 along x only.
            Sprite sprite = new Sprite();
            sprite.init(new int[] { 53, 0, 0, 0, 0 });
            sprite.posX = (short) MainCanvas.randomInRange(250, 340);
            sprite.posY = (short) MainCanvas.randomInRange(80, 130);
            sprite.stepX = 2;
            sprite.stepY = 0;
            placeInSlot(sprite, 2);

            // The two extra sprites appear only once more than one outfit slot is in use.
            if (starCount > 1) {
                sprite = new Sprite();
                sprite.init(new int[] { 51, 0, 0, 0, 0 });
                sprite.posX = (short) MainCanvas.randomInRange(300, 320);
                sprite.posY = (short) MainCanvas.randomInRange(290, 450);
                sprite.stepX = 0;
                sprite.stepY = 3;
                placeInSlot(sprite, 2);

                sprite = new Sprite();
                sprite.init(new int[] { 49, 0, 0, 202, 0 });
                sprite.posY = (short) MainCanvas.randomInRange(310, 330);
                sprite.patrolRoute = 2;
                sprite.stepX = 3;
                sprite.stepY = 0;
                placeInSlot(sprite, 2);
            }
        }
	}

    /**
     * 转场效果
     * scene transition wipe
     */
    private void paintWipe(Graphics g, int p, int s) {
        // Thirteen 20-pixel columns span 260 pixels, enough for the 240-wide clip; p is the
        // progress and s the direction.
        int i;
        int w = 20;
        // Resets any earlier clip so the wipe covers the full 240 by 320 area.
        g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        g.setColor(6, 142, 170);
        for (i = 0; i < 13; i++) {
            // Each column starts one step after the previous one and fills 2 pixels per step,
            // clamped to 0..20; e.g. p 5 on column 3 gives t = 10 - 6 = 4, and column 12 is full
            // once p reaches 22.
            int t = p * 2 - i * 2;
            if (t > w) {
                t = w;
            }
            if (t < 0) {
                t = 0;
            }
            // s 0 grows each column from its left edge; any other s draws only the remaining w - t
            // pixels, so the cover shrinks as p rises.
            if (s == 0) {
                g.fillRect(i * w, 0, t, 320);
            } else {
                g.fillRect(i * w + t, 0, w - t, 320);
            }
        }
        
    }
/*
 * Runs one frame of the game scene, drawing and updating per call, with the nextState byte
 * choosing which screen is shown. Each call draws first and then reads MainCanvas.pressedKeys, so
 * a key press changes nextState and takes effect on the next call. The branches share many static
 * and instance fields. Opening a dialog sets a flag and its panel geometry, and closing it puts
 * panelX, panelY, panelWidth and edgeTileCount back to 110, 60, 0 and 0. Loading is spread over
 * several frames, through states 6, 4 and 5, or 36 and then 35. Screen images are set to null and
 * System.gc is called when their screen is left.
 */


/**
 * Static fields such as money, dayCount, starCount and loadFrame belong to the class rather than to an
 * instance, so their values outlive any single GameScene.
 */

    private static final byte STATE_INIT = 5;
    private static final byte STATE_SELECT = 25;
    private boolean flagB;
    private static long frameStart;
    private static int purchaseResult;
    private static int weightMode;

    /**
     * Draws and updates one frame for the current nextState. frameTicks is incremented at the end
     * of every call except for the two early returns: the options menu and the refusal at the
     * men's shop.
     */
    public void renderState(Graphics paramGraphics) {
        paramGraphics.setFont(smallFont);
        switch (nextState) {
            case 1:
                // Once a result has been decided, only the success or failure screen is drawn and
                // play stops updating.
                if (gameEnded) {
                    if (gameWon) {
                        drawSuccessScreen(paramGraphics);
                    } else {
                        drawFailScreen(paramGraphics);
                    }
                    // Any key in mask 0x101030 confirms. If insertScore returns anything other
                    // than -1, the initials entry of state 9 follows; otherwise the records are
                    // saved and the menu screen takes over.
                    if ((MainCanvas.pressedKeys & 0x101030L) != 0L) {
                        MainCanvas.stopTrack();
                        System.gc();
                        if (insertScore() != -1) {
                            nextState = 9;
                            break;
                        }
                        GameMenuScreen.saveRecords();
                        drawing = false;
                        GameMenuScreen.screenState = GameMenuScreen.stateNormal;
                        break;
                    }
                    break;
                }
                drawMap(paramGraphics);
                drawSprites(paramGraphics);
                drawStatusBar(paramGraphics);
                // tourOfferPending starts true, so this runs only on the first play frame while stage is
                // still -2. It opens dialog stage 7 and starts the portraitSprite with its five values.
                if (tourOfferPending && stage == -2) {
                    tourOfferPending = false;
                    dialogVisible = true;
                    stage = 7;
                    portraitSprite.init(new int[]{52, 0, 0, 120, 185});
                    break;
                }
                if (showingTips) {
                    drawOfficeTour(paramGraphics);
                    break;
                }
                // frameTimer is incremented before the comparison on every frame, so these are
                // one-shot cues. Frame 10 moves stage from -1 to 0, and frame 50 moves it from 2
                // to 3, each opening the dialog. frameTimer is reset only when the opening help is
                // dismissed.
                if (++frameTimer == 10 && stage == -1) {
                    dialogVisible = true;
                    stage++;
                } else if (frameTimer == 50 && stage == 2) {
                    dialogVisible = true;
                    stage++;
                }
                if (replyScrolling) {
                    paintScrollText(paramGraphics);
                }
                // Opening help screen. The lines of messageTexts[0] are drawn 20 pixels apart from y
                // 120, centred on x 120 (anchor 17 is HCENTER|TOP). Confirming drops overlayImage
                // and moves stage to -1, so the 10-frame cue can follow.
                if (stage == -2) {
                    panelY = 105;
                    drawTallPanel(paramGraphics);
                    paramGraphics.setColor(16777215);
                    paramGraphics.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 89);
                    int i = 0;
                    while (i < messageTexts[0].length) {
                        paramGraphics.drawString(messageTexts[0][i], 120, 120 + i * 20, 17);
                        i++;
                    }
                    if ((MainCanvas.pressedKeys & 0x101030L) != 0L) {
                        nextState = 1;
                        overlayImage = null;
                        System.gc();
                        panelX = 110;
                        panelY = 60;
                        panelWidth = 0;
                        edgeTileCount = 0;
                        stage++;
                        frameTimer = 0;
                    }
                } else {
                    // The overlays are checked in a fixed priority and only the first one that is
                    // set is drawn. Free play in the final else runs only when none is set, so
                    // time, costs and jobs all stand still while any dialog is shown.
                    if (paused) {
                        drawOptionsMenu(paramGraphics);
                        return;
                    }
                    // Refusal at the men's shop ("no male star, cannot enter the menswear shop").
                    // Dismissing it puts the player at y 95, below the y 90 threshold that would
                    // send them straight back into state 36.
                    if (noAccess) {
                        panelX = 0;
                        panelWidth = 220;
                        panelY = 100;
                        drawShortPanel(paramGraphics);
                        paramGraphics.setClip(panelX, panelY, panelX + 18 + panelWidth, 90);
                        paramGraphics.setColor(16777215);
                        paramGraphics.drawString("没有男明星，不能", 120, 130, 17);
                        paramGraphics.drawString("进入男装店。", 120, 150, 17);
                        if ((MainCanvas.pressedKeys & 0x101030L) != 0L) {
                            panelX = 110;
                            panelY = 60;
                            panelWidth = 0;
                            edgeTileCount = 0;
                            noAccess = false;
                            player.posY = 95;
                            player.flipFlags = 0;
                            player.setAnimation(4);
                        }
                    } else if (jobOfferOpen) {
                        paintJobOffer(paramGraphics);
                    } else if (dialogVisible) {
                        drawStoryDialog(paramGraphics);
                    } else if (archiveOpen) {
                        paintArchive(paramGraphics);
                    } else if (eventOpen) {
                        drawRandomEvent(paramGraphics);
                    } else if (savedNotice) {
                        panelX = 110;
                        panelY = 60;
                        panelWidth = 0;
                        drawSaveSuccess(paramGraphics);
                    } else if (quitRequested) {
                        panelX = 110;
                        panelY = 60;
                        panelWidth = 0;
                        drawQuitConfirm(paramGraphics);
                    } else if (returnRequested) {
                        panelX = 110;
                        panelY = 60;
                        panelWidth = 0;
                        drawReturnConfirm(paramGraphics);
                    } else if (recruitOpen) {
                        // A new dialog cancels any scrolling text that is still running.
                        if (replyScrolling) {
                            replyScrolling = false;
                        }
                        paintDialog(paramGraphics);
                    } else if (activityOpen) {
                        // activityIndex picks the activity screen: makeup, weight training, music,
                        // dance, or face (drawFaceScreen) for case 4.
                        switch (activityIndex) {
                            case 0:
                                drawMakeupScreen(paramGraphics);
                                break;
                            case 1:
                                drawTrainingMenu(paramGraphics);
                                break;
                            case 2:
                                drawMusicScreen(paramGraphics);
                                break;
                            case 3:
                                drawDanceScreen(paramGraphics);
                                break;
                            case 4:
                                drawFaceScreen(paramGraphics);
                                break;
                        }
                    } else if (jobDone) {
                        drawResult(paramGraphics);
                    } else {
                        updateWorld();
                        // One day tick every 100 frames.
                        if (++dayTimer == 100) {
                            dayTimer = 0;
                            dayCount++;
                            // Running cost grows with the number of stars owned
                            if (starCount < 4) {
                                money -= (10 * starCount);
                            } else if (starCount < 6) {
                                // Worked tiers per tick: 3 stars cost 30, 5 stars cost 30+20*2 =
                                // 70, 7 stars cost 70+30*2 = 130, and 11 stars cost 210+50*2 =
                                // 310. The tiers end at 11, the length of stars.
                                money -= (30 + 20 * (starCount - 3));
                            } else if (starCount < 8) {
                                money -= (70 + 30 * (starCount - 5));
                            } else if (starCount < 10) {
                                money -= (130 + 40 * (starCount - 7));
                            } else if (starCount < 12) {
                                money -= (210 + 50 * (starCount - 9));
                            }
                            if (justSaved) {
                                justSaved = false;
                            }
                            // On every tenth dayCount value, a random event may start for a star
                            // index chosen at random from 0 to starCount-1. eventOpen then takes
                            // over the frame through drawRandomEvent.
                            if (dayCount % 10 == 0 && MainCanvas.randomInRange(0, 2) == 1) {
                                eventOpen = true;
                                eventStar = (short) MainCanvas.randomInRange(0, starCount - 1);
                            }
                        }
                        // Negative money opens the stage 22 dialog. Otherwise, with 11 stars, the
                        // stage 23 dialog opens once every star has a fameLevel of at least
                        // 60.
                        if (money < 0L) {
                            dialogVisible = true;
                            stage = 22;
                        } else if (starCount == 11) {
                            int j;
                            // The empty loop stops at the first star below 60, so j reaches
                            // starCount only when no star is below 60.
                            for (j = 0; j < starCount && stars[j].fameLevel >= 60L; j++) {
                            }
                            if (j == starCount) {
                                dialogVisible = true;
                                stage = 23;
                            }
                        }
                        // Key bit 16 pauses the game and stops the track; the job checks run
                        // only on frames without it. For example, a start count of 20 with an
                        // offset of 5 fires at dayCount 25. If two slots fire together, the higher
                        // index is kept in currentSlot.
                        if ((MainCanvas.pressedKeys & MainCanvas.KEY_LEFT_SOFT) == 0L) {
                            for (int j = 0; j < 6; j++) {
                                if (jobDays[j] != 0 && dayCount - jobStartDays[j] == jobDays[j]) {
                                    jobDone = true;
                                    currentSlot = j;
                                }
                            }
                        } else {
                            paused = true;
                            MainCanvas.stopTrack();
                        }
                    }
                }
                // Walking past x 5 or x 710 in currentLevel 1 leaves the area. currentLevel drops to 0
                // and state 5 reloads the stage. Before that it queues the stage 6 dialog or,
                // once, the stage 21 hint.
                if (currentLevel == 1 && (player.posX < 5 || player.posX > 710)) {
                    currentLevel = 0;
                    replyScrolling = false;
                    if (stage == 6) {
                        dialogVisible = true;
                    } else if (!noTrainingPassed && starCount < 3 && streetHintPending) {
                        dialogVisible = true;
                        streetHintPending = false;
                        stage = 21;
                    }
                    nextState = 5;
                }
                // Moving above y 90 starts the shop entry sequence of state 36.
                if (currentLevel == 1 && player.posY < 90) {
                    nextState = 36;
                    break;
                }
                break;
            case 3:
                // Prompt asking whether to continue. After 120 frames it stops drawing. Keys 16 or
                // 0x100000 reload currentLevel and resume play, and key 32 ends the run through the
                // ranking check.
                paramGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                paramGraphics.setColor(-2138570752);
                paramGraphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                MainCanvas.drawText(paramGraphics, 60, 50, "是否继续", GameMenuScreen.charset, GameMenuScreen.charsetImage);
                if (frameTicks > 120) {
                    drawing = false;
                }
                MainCanvas.drawClippedSprite(paramGraphics, GameMenuScreen.flagImage, 0, 197, 0, 0, 12, 11);
                MainCanvas.drawClippedSprite(paramGraphics, GameMenuScreen.flagImage, 164, 197, 36, 0, 12, 11);
                if ((MainCanvas.pressedKeys & (MainCanvas.KEY_LEFT_SOFT | MainCanvas.KEY_FIRE)) != 0L) {
                    loadStage(currentLevel);
                    nextState = 1;
                    frameTicks = 0;
                    break;
                }
                if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
                    if (insertScore() != -1) {
                        nextState = 9;
                        break;
                    }
                    drawing = false;
                    GameMenuScreen.screenState = GameMenuScreen.stateNormal;
                    paramGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                }
                break;
            case 4:
                // Runs 21 wipe frames, passing fadeStep to paintWipe, then loads the stage in
                // state 5.
                if (++fadeStep <= 21) {
                    paintWipe(paramGraphics, fadeStep, 0);
                    break;
                }
                fadeStep = 0;
                // A new game asks for the name and gender first (state 14); a continued one loads.
                nextState = GameMenuScreen.newGame ? (byte) 14 : (byte) 5;
                break;
            case 5:
                loadStage(currentLevel);
                break;
            case 6:
                // Loading screen that scatters 16 random 32-pixel tiles per frame. loadFrame wraps
                // from 45 to -35 within the same frame, and loading ends only on a frame where it
                // has just wrapped and loadStep has reached 31. Tracing from loadFrame 0: loadStep
                // reaches 31 on frame 31, and frame 45 wraps loadFrame, so state 4 starts then. A
                // slower load would wait a further 80 frames.
                if (loadFrame == 0) {
                    paramGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                    paramGraphics.setColor(0);
                    paramGraphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                }
                for (int j = 0; j < 16; j++) {
                    int k = MainCanvas.randomInRange(0, 8);
                    int m = MainCanvas.randomInRange(0, 11);
                    MainCanvas.drawClippedSprite(paramGraphics, clothesImage, k * 32, m * 32, (k + m) % 3 * 32, 0, 32, 32);
                }
                paramGraphics.setColor(16777215);
                paramGraphics.drawString("载入中...", 120, 250, 17);
                loadFrame++;
                if (loadFrame == 45) {
                    loadFrame = -35;
                }
                paramGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                if (loadStep < 2) {
                    loadImages();
                    loadStep++;
                    break;
                }
                if (loadStep == 2) {
                    loadWorldScene();
                    loadWorldMaps();
                    loadWorldAnim();
                    loadStep++;
                    break;
                }
                if (loadStep < 31) {
                    loadStep++;
                    break;
                }
                if (loadFrame == -35) {
                    loadStep = 0;
                    loadFrame = 0;
                    // Releases the loading tiles and resets both counters before the fade in state
                    // 4.
                    images[54] = null;
                    clothesImage = null;
                    System.gc();
                    nextState = 4;
                    break;
                }
                break;
            case 8:
                GameMenuScreen.drawFrame(paramGraphics, 0);
                GameMenuScreen.drawHelp(paramGraphics);
                // Key 32 leaves the help screen and returns to play.
                if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
                    nextState = 1;
                    break;
                }
                break;
            case 9: {
                // Ranking entry ("congratulations, you entered the ranking at place N"). Each
                // string is centred by measuring it against the 240-pixel width. The initials row
                // is at y 175 (22*5+45+20) and its label sits 25 pixels above it.
                int j = 45;
                int k = 22;
                int n = k * 5 + j + 20;
                int m = j;
                GameMenuScreen.drawFrame(paramGraphics, 0);
                paramGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                paramGraphics.setColor(16777215);
                paramGraphics.drawString("恭喜", (MainCanvas.SCREEN_WIDTH - paramGraphics.getFont().stringWidth("恭喜")) / 2, m, 0);
                m += k;
                paramGraphics.drawString("进入排行榜第", (MainCanvas.SCREEN_WIDTH - paramGraphics.getFont().stringWidth("进入排行榜第")) / 2, m, 0);
                m += k;
                String str = new StringBuffer().append("").append(rankSlot + 1).toString();
                paramGraphics.drawString(str, (MainCanvas.SCREEN_WIDTH - paramGraphics.getFont().stringWidth(str)) / 2, m, 0);
                m += k;
                paramGraphics.drawString("位 !", (MainCanvas.SCREEN_WIDTH - paramGraphics.getFont().stringWidth("位 !")) / 2, m, 0);
                paramGraphics.drawString("名字缩写:", (MainCanvas.SCREEN_WIDTH - paramGraphics.getFont().stringWidth("名字缩写:")) / 2, n - 25, 0);
                int i3 = 90;
                // Starting at x 90 it draws "* " and a space, then the three letters at x 106, 114
                // and 122, then a space and "*".
                GameMenuScreen.drawText(paramGraphics, "* ", i3, n);
                GameMenuScreen.drawText(paramGraphics, " ", i3 + 8, n);
                i3 += 16;
                String str2 = new String(initials, 0, initials.length);
                int i4 = 0;
                while (i4 < 3) {
                    // The letter under the cursor is drawn on 4 of every 8 frames, which makes it
                    // blink.
                    if (i4 != cursor || blinkTick % 8 < 4) {
                        GameMenuScreen.drawText(paramGraphics, str2.substring(i4, i4 + 1), i3, n);
                    }
                    i3 += 8;
                    i4++;
                }
                GameMenuScreen.drawText(paramGraphics, " ", i3, n);
                GameMenuScreen.drawText(paramGraphics, "*", i3 + 8, n);
                // Left and right keep the cursor within 0 to 2. Up and down cycle the letter
                // through A to Z, wrapping at both ends. Any other key advances the cursor, and
                // moving past the third letter saves the records and opens the ranking screen on
                // this rank.
                if ((MainCanvas.pressedKeys & (MainCanvas.KEY_LEFT | MainCanvas.KEY_4)) != 0L) {
                    if (cursor > 0) {
                        cursor--;
                    }
                } else if ((MainCanvas.pressedKeys & (MainCanvas.KEY_RIGHT | MainCanvas.KEY_6)) != 0L) {
                    if (cursor < 2) {
                        cursor++;
                    }
                } else if ((MainCanvas.pressedKeys & (MainCanvas.KEY_UP | MainCanvas.KEY_2)) != 0L) {
                    if (initials[cursor] == 'Z') {
                        initials[cursor] = 'A';
                    } else {
                        initials[cursor]++;
                    }
                } else if ((MainCanvas.pressedKeys & (MainCanvas.KEY_DOWN | MainCanvas.KEY_8)) != 0L) {
                    if (initials[cursor] == 'A') {
                        initials[cursor] = 'Z';
                    } else {
                        initials[cursor]--;
                    }
                } else if (MainCanvas.pressedKeys != 0L) {
                    cursor++;
                    if (cursor == 3) {
                        GameMenuScreen.saveRecords();
                        GameMenuScreen.screenState = GameMenuScreen.stateRanking;
                        GameMenuScreen.selectedRank = rankSlot;
                        drawing = false;
                        paramGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                    }
                }
                // Rewritten every frame, so when saveRecords runs it already holds letters from
                // earlier frames, which the committing key does not change.
                GameMenuScreen.rankNames[rankSlot] = new String(initials);
                // Keeps blinkTick within 1 to 127, so the byte increment never wraps to a negative
                // value.
                if (blinkTick >= 127) {
                    blinkTick = 0;
                }
                blinkTick++;
                break;
            }

            case 14:
                if (nameCursor < 3) {
                    paintNameEntry(paramGraphics);
                } else {
                    paintGenderSelect(paramGraphics);
                }
                break;
            case 15:
                // Shop screen, tiling backgroundImage over an 8 by 11 grid of 32-pixel cells, with
                // the tile column cycling by (j+k)%3.
                paramGraphics.setColor(0);
                paramGraphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                for (int j = 0; j < 8; j++) {
                    for (int k = 0; k < 11; k++) {
                        MainCanvas.drawClippedSprite(paramGraphics, backgroundImage, j * 32, k * 32, (j + k) % 3 * 32, 0, 32, 32);
                    }
                }
                paramGraphics.setColor(16777215);
                paramGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                // shopDepth picks the labels. Value 2 shows "left/right to select", "buy" and "back".
                // Value 0 shows "switch star", "select", "exit" and the current star's label. Any
                // other value shows "select" and "back". Anchors 20, 36, 40 and 24 are MIDP
                // top-left, bottom-left, bottom-right and top-right.
                if (shopDepth == 2) {
                    paramGraphics.drawString("左右键选择", 80, 0, 20);
                    paramGraphics.drawString("购买", 0, 315, 36);
                    paramGraphics.drawString("返回", MainCanvas.SCREEN_WIDTH, 315, 40);
                } else if (shopDepth == 0) {
                    paramGraphics.drawString("左右键切换明星", 240, 0, 24);
                    paramGraphics.drawString("选择", 0, 315, 36);
                    paramGraphics.drawString("退出", 240, 315, 40);
                    paramGraphics.drawString(stars[dressedStar].label, 40, 315, 36);
                } else {
                    paramGraphics.drawString("选择", 0, 315, 36);
                    paramGraphics.drawString("返回", MainCanvas.SCREEN_WIDTH, 315, 40);
                }
                drawShopSprites(paramGraphics);
                drawNumber(20, 280, money, paramGraphics);
                // handleShopInput is not called while the purchase result is open, so other shop input
                // is ignored until it is dismissed. purchaseResult 1 shows success, and any other
                // value shows "purchase failed, not enough money".
                if (dialogOpen) {
                    panelX = 0;
                    panelWidth = 218;
                    panelY = 100;
                    drawShortPanel(paramGraphics);
                    paramGraphics.setClip(panelX, panelY, panelX + 18 + panelWidth, 60);
                    paramGraphics.setColor(16777215);
                    if (purchaseResult == 1) {
                        paramGraphics.drawString("购买成功", 120, 125, 17);
                    } else {
                        paramGraphics.drawString("购买失败，金钱不够", 120, 125, 17);
                    }
                    if ((MainCanvas.pressedKeys & 0x101030L) != 0L) {
                        panelX = 110;
                        panelY = 60;
                        panelWidth = 0;
                        edgeTileCount = 0;
                        dialogOpen = false;
                        // On success the 16 slots are merged with the chosen star's children, and the shop
                        // returns to the star choice (shopDepth 0) with category and categoryRow cleared.
                        if (purchaseResult == 1) {
                            for (int j = 0; j < 16; j++) {
                                if (!activeSlots[j].isBought) {
                                    activeSlots[j] = stars[dressedStar].children[j];
                                } else {
                                    stars[dressedStar].children[j] = activeSlots[j];
                                }
                            }
                            shopDepth = 0;
                            category = 0;
                            categoryRow = 0;
                        }
                    }
                    break;
                }
                handleShopInput();
                break;
            case 16:
                drawFaceGame(paramGraphics);
                break;
            case 17:
                panelY = 100;
                drawShortPanel(paramGraphics);
                paramGraphics.setClip(panelX + 10, panelY + 4, panelWidth, 60);
                paramGraphics.setColor(16777215);
                // When active, shows a gain of planIndex+1 for the activity in activityIndex: 0 and 3
                // add to figure, 2 to singing, 4 to performance. Activity 1 shows weight down and
                // figure up when weightMode is 0, and weight up and figure down otherwise.
                if (statRaised) {
                    paramGraphics.drawString("顺利完成训练！", 120, 125, 17);
                    int j = planIndex + 1;
                    switch (activityIndex) {
                        case 0:
                            paramGraphics.drawString(new StringBuffer().append("形体属性加").append(j).toString(), 120, 145, 17);
                            break;
                        case 1:
                            if (weightMode == 0) {
                                paramGraphics.drawString(new StringBuffer().append("体重减").append(j).append(",形体属性加").append(j).toString(), 120, 145, 17);
                                break;
                            }
                            paramGraphics.drawString(new StringBuffer().append("体重加").append(j).append("，形体属性减").append(j).toString(), 120, 145, 17);
                            break;
                        case 2:
                            paramGraphics.drawString(new StringBuffer().append("演唱属性加").append(j).toString(), 120, 145, 17);
                            break;
                        case 3:
                            paramGraphics.drawString(new StringBuffer().append("形体属性加").append(j).toString(), 120, 145, 17);
                            break;
                        case 4:
                            paramGraphics.drawString(new StringBuffer().append("表演属性加").append(j).toString(), 120, 145, 17);
                            break;
                    }
                } else {
                    // Reached when active is false: training finished, but the attribute is at its
                    // limit and cannot grow.
                    paramGraphics.drawString("顺利完成训练，属性", 120, 125, 17);
                    paramGraphics.drawString("达到极限不能增加", 120, 145, 17);
                }
                // Confirming sets activityIndex and weightMode to -1, clears planIndex and selectedStar,
                // and restores the resting panel.
                if ((MainCanvas.pressedKeys & 0x101030L) != 0L) {
                    nextState = 1;
                    selectedStar = 0;
                    activityIndex = -1;
                    weightMode = -1;
                    panelX = 110;
                    panelY = 60;
                    panelWidth = 0;
                    edgeTileCount = 0;
                    planIndex = 0;
                    break;
                }
                break;

            case 19:
                drawDance(paramGraphics);
                break;

            case 20:
                drawMusicGame(paramGraphics);
                break;
            case 22:
                drawWeightLossStage(paramGraphics);
                break;
            case 23:
                drawRunStage(paramGraphics);
                break;

            case 24:
                drawMakeupGame(paramGraphics);
                break;
            case 28:
                paramGraphics.setFont(smallFont);
                paramGraphics.setColor(0);
                paramGraphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                paramGraphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                paramGraphics.setColor(16777215);
                paramGraphics.drawLine(0, 30, 240, 30);
                paramGraphics.drawLine(0, 290, 240, 290);
                paramGraphics.drawString("游戏说明", 120, 10, 17);
                paramGraphics.drawString("返回", MainCanvas.SCREEN_WIDTH, 315, 40);
                // Instructions for the chosen activity. Activity 1 uses helpText[5] when
                // weightMode is 0 and helpText[1] otherwise, matching the two mini-games it can
                // start.
                if (activityIndex != 1) {
                    for (int j = 0; j < helpText[activityIndex].length; j++) {
                        paramGraphics.drawString(helpText[activityIndex][j], 120, 40 + j * 20, 17);
                    }
                } else if (weightMode == 0) {
                    for (int j = 0; j < helpText[5].length; j++) {
                        paramGraphics.drawString(helpText[5][j], 120, 40 + j * 20, 17);
                    }
                } else {
                    for (int j = 0; j < helpText[1].length; j++) {
                        paramGraphics.drawString(helpText[1][j], 120, 40 + j * 20, 17);
                    }
                }
                // Keys in mask 0x100030 start the mini-game: 0 goes to state 24, 1 to state 22 or
                // 23 by weightMode, 2 to 20, 3 to 19 and 4 to 16.
                if ((MainCanvas.pressedKeys & 0x100030L) != 0L) {
                    switch (activityIndex) {
                        case 0:
                            nextState = 24;
                            break;
                        case 1:
                            if (weightMode == 0) {
                                nextState = 22;
                                break;
                            }
                            nextState = 23;
                            break;
                        case 2:
                            nextState = 20;
                            break;
                        case 3:
                            nextState = 19;
                            break;
                        case 4:
                            nextState = 16;
                            break;
                    }
                }
                break;

            case 30:
                findCandidates(paramGraphics);
                break;
            case 31:
                // Queues dialog stage 15, returns to play, and releases overlayImage.
                dialogVisible = true;
                stage = 15;
                nextState = 1;
                overlayImage = null;
                System.gc();
                panelX = 110;
                panelY = 60;
                panelWidth = 0;
                edgeTileCount = 0;
                break;

            case 32:
                drawSelectMenu(paramGraphics);
                break;
            case 33:
                panelY = 100;
                drawShortPanel(paramGraphics);
                paramGraphics.setClip(panelX + 10, panelY + 4, panelWidth, 60);
                paramGraphics.setColor(16777215);
                // Training failed. Confirming puts the player at (348, 74), resets poseTimer to
                // 59, energy to 10 and the counters, and drops faceImage and images 55 and 56.
                paramGraphics.drawString("训练失败了！", 120, 140, 17);
                if ((MainCanvas.pressedKeys & 0x101030L) != 0L) {
                    nextState = 1;
                    player.posX = 348;
                    player.posY = 74;
                    poseTimer = 59;
                    currentAction = -1;
                    energy = 10;
                    frameCounter = 0;
                    countdown = 10L;
                    faceImage = null;
                    images[56] = null;
                    images[55] = null;
                    System.gc();
                    panelX = 110;
                    panelY = 60;
                    panelWidth = 0;
                    edgeTileCount = 0;
                    planIndex = 0;
                    break;
                }
                break;
            case 34:
                paintSelect(paramGraphics);
                break;
            case 35:
                loadShop(paramGraphics);
                break;

            case 36:
                try {
                    if (clothesImage == null) {
                        clothesImage = Image.createImage("/res/clothestile.png");
                    }
                } catch (Exception e) {
                }

                // x below 300 is the women's shop and 300 or more is the men's shop. With
                // starCount 1 the men's shop is refused through noAccess and play resumes at y 94.
                if (player.posX < 300) {
                    maleShop = false;
                } else {
                    maleShop = true;
                }
                if (maleShop && starCount == 1) {
                    noAccess = true;
                    player.posY = 94;
                    nextState = 1;
                    return;
                }
                if (player.posY < 89) {
                    player.posY = 89;
                }
                // loadFrame counts frames here. 0 clears the screen to black. 1 to 29 scatter tiles
                // with "loading…" and the greeting, which is women's shop or, when starCount is
                // above 1, men's shop. 30 runs the 21-frame wipe and then hands over to state 35
                // with loadFrame and fadeStep reset.
                if (loadFrame == 0) {
                    paramGraphics.setColor(0);
                    paramGraphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                    loadFrame++;
                    break;
                } else if (loadFrame < 30) {
                    for (int j = 0; j < 16; j++) {
                        int k = MainCanvas.randomInRange(0, 8);
                        int m = MainCanvas.randomInRange(0, 11);
                        MainCanvas.drawClippedSprite(paramGraphics, clothesImage, k * 32, m * 32, (k + m) % 3 * 32, 0, 32, 32);
                        paramGraphics.setColor(16777215);
                        paramGraphics.drawString("加载中…", 120, 270, 17);
                    }
                    if (player.posX < 300) {
                        paramGraphics.drawString("欢迎光临女装店", 120, 250, 17);
                    } else if (starCount > 1) {
                        paramGraphics.drawString("欢迎光临男装店", 120, 250, 17);
                    }
                    loadFrame++;
                    break;
                } else if (loadFrame == 30) {
                    if (++fadeStep <= 21) {
                        paintWipe(paramGraphics, fadeStep, 0);
                        break;
                    }
                    fadeStep = 0;
                    loadFrame = 0;
                    nextState = 35;
                    break;
                }
                break;
        }
        // Counts every call that reaches this point, whatever the state. State 3 uses it for its
        // 120-frame limit.
        frameTicks++;
    }

    /**
     * Runs one frame for MainCanvas: a hidden screen (pauseRequested) opens the pause menu during
     * play, then renderState draws. Once the scene stops drawing, active turns false, and
     * exitRequested tells MainCanvas to quit instead of returning to the menu.
     */
    public void render(Graphics g) {
        if (pauseRequested) {
            pauseRequested = false;
            if (nextState == 1 && !gameEnded) {
                paused = true;
            }
        }
        renderState(g);
        if (!drawing) {
            exitRequested = quitChosen;
            active = false;
        }
    }

    /**
     * Office tour: dialogTexts[8] to [13], one per confirm, then the question of stage 14.
     */
    private void drawOfficeTour(Graphics g) {
        dialogVisible = true;
        drawStoryDialog(g);
        if (!dialogVisible && ++stage > 13) {
            showingTips = false;
            dialogVisible = true;
        }
    }

    /**
     * Story dialog: dialogTexts[stage] in the panel. Stages 7 and 14
     * are questions answered with yes or back: the tour, or the opening help (stage -2). Closing
     * 4, 5 or 6 moves the story to the next stage; closing 18 opens 19 at once, and closing 19
     * or the stage 21 hint goes back to 5, which the street shows on the next visit; stages 22
     * and 23 end the run, 23 as a win.
     */
    private void drawStoryDialog(Graphics g) {
        boolean ask = stage == 7 || stage == 14;
        panelY = 40;
        drawTallPanel(g);
        g.setColor(16777215);
        g.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 147);
        for (int i = 0; i < dialogTexts[stage].length; ++i) {
            g.drawString(dialogTexts[stage][i], 120, 50 + i * 20, 17);
        }
        g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        if (ask) {
            g.drawString("是", 0, 315, 36);
            g.drawString("否", 240, 315, 40);
        }
        if ((MainCanvas.pressedKeys & 0x101030L) == 0L) {
            return;
        }
        if (ask) {
            // Yes to 7 or back to 14 starts the tour.
            if (((MainCanvas.pressedKeys & 0x101010L) != 0L) == (stage == 7)) {
                showingTips = true;
                stage = 8;
            } else {
                stage = -2;
            }
        } else if (stage == 19 || stage == 21) {
            stage = 5;
        } else if (stage == 4 || stage == 5 || stage == 6 || stage == 18) {
            stage++;
        } else if (stage == 22 || stage == 23) {
            gameEnded = true;
            gameWon = stage == 23;
        }
        dialogVisible = stage == 19;
        panelX = 110;
        panelY = 60;
        panelWidth = 0;
        edgeTileCount = 0;
    }

    /**
     * messageTexts row of the random event on show: 0 until its first frame picks row 1
     * (fameLevel - 10) or row 4 (fameLevel + 10) and applies it to star eventStar.
     */
    private int eventRow = 0;

    private void drawRandomEvent(Graphics g) {
        Sprite star = stars[eventStar];
        if (eventRow == 0) {
            eventRow = MainCanvas.randomInRange(0, 1) == 0 ? 1 : 4;
            star.fameLevel += eventRow == 1 ? -10 : 10;
        }
        panelY = 100;
        drawShortPanel(g);
        g.setClip(panelX + 10, panelY + 4, panelWidth, 90);
        g.setColor(16777215);
        drawGapText(g, messageTexts[eventRow], 145 - 10 * messageTexts[eventRow].length, new String[]{star.label});
        if ((MainCanvas.pressedKeys & 0x101030L) != 0L) {
            eventOpen = false;
            eventRow = 0;
            panelX = 110;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
        }
    }

    /**
     * The notice after save progress. Dismissing it sets justSaved, so back to the menu and
     * exit right after a save ask nothing (the next day tick clears it).
     */
    private void drawSaveSuccess(Graphics g) {
        panelX = 0;
        panelWidth = 220;
        panelY = 100;
        drawShortPanel(g);
        g.setClip(panelX, panelY, panelX + 18 + panelWidth, 90);
        g.setColor(16777215);
        g.drawString("进度已保存", 120, 140, 17);
        if ((MainCanvas.pressedKeys & 0x101030L) != 0L) {
            panelX = 110;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            savedNotice = false;
            justSaved = true;
        }
    }

    /**
     * Asks before leaving the program from the pause menu. Yes takes the same exit path as
     * drawOptionsMenu's row 5 after a save; back closes the dialog and play goes on.
     */
    private void drawQuitConfirm(Graphics g) {
        if (confirmLeave(g, "是否退出游戏？")) {
            GameMenuScreen.saveRecords();
            menuIndex = 0;
            drawing = false;
            quitChosen = true;
        }
    }

    /**
     * Asks before going back to the main menu from the pause menu. Yes takes the same path as
     * drawOptionsMenu's row 4 after a save (ranking check, then the menu); back closes the dialog.
     */
    private void drawReturnConfirm(Graphics g) {
        if (confirmLeave(g, "是否返回菜单？")) {
            if (insertScore() != -1) {
                nextState = 9;
            } else {
                GameMenuScreen.saveRecords();
                drawing = false;
                GameMenuScreen.screenState = GameMenuScreen.stateNormal;
            }
        }
    }

    /**
     * Yes/back dialog of the two confirms: either key closes it; yes also stops the music and
     * clears the shared flags, as drawOptionsMenu does before leaving, and returns true.
     */
    private boolean confirmLeave(Graphics g, String question) {
        panelX = 0;
        panelWidth = 220;
        panelY = 100;
        drawShortPanel(g);
        g.setClip(panelX, panelY, panelX + 18 + panelWidth, 90);
        g.setColor(16777215);
        g.drawString(question, 120, 130, 17);
        g.drawString("是", 40, 160, 17);
        g.drawString("否", 200, 160, 17);
        if ((MainCanvas.pressedKeys & 0x101030L) == 0L) {
            return false;
        }
        panelX = 110;
        panelY = 60;
        panelWidth = 0;
        edgeTileCount = 0;
        quitRequested = false;
        returnRequested = false;
        if ((MainCanvas.pressedKeys & 0x101010L) == 0L) {
            return false;
        }
        MainCanvas.stopTrack();
        dialogVisible = false;
        eventOpen = false;
        replyScrolling = false;
        archiveOpen = false;
        jobOfferOpen = false;
        System.gc();
        return true;
    }

    /**
     * End of the job on slot currentSlot for star jobStars[currentSlot]: full pay when the star
     * still fits the job's row, half pay otherwise, and fameLevel up by a hundredth of the
     * pay. The giver then offers its next row, or after its third (jobRows -1) stays not free.
     */
    private void drawResult(Graphics g) {
        int row = jobRows[currentSlot];
        Sprite star = stars[jobStars[currentSlot]];
        int pay = fitsJob(star, row) ? jobTable[row - 6][8] : jobTable[row - 6][8] / 2;
        String[] text = messageTexts[pay == jobTable[row - 6][8] ? 3 : 2];
        panelY = 40;
        drawTallPanel(g);
        g.setColor(16777215);
        g.setClip(panelX + 10, panelY + 4, panelWidth, 147);
        drawGapText(g, text, 50, null);
        drawGapText(g, messageTexts[5], 50 + 20 * text.length, new String[]{star.label, String.valueOf(jobTable[row - 6][8] / 100)});
        if ((MainCanvas.pressedKeys & 0x101030L) != 0L) {
            money += pay;
            star.fameLevel += jobTable[row - 6][8] / 100;
            star.active = false;
            jobDays[currentSlot] = 0;
            // Each giver has three rows, the last one at row % 3 == 2.
            jobRows[currentSlot] = (short) (row % 3 == 2 ? -1 : row + 1);
            slotFree[currentSlot] = jobRows[currentSlot] != -1;
            jobDone = false;
            panelX = 110;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
        }
    }

    /**
     * Draws the lines centred at x 120 from y, 20 pixels apart, writing the words in turn into
     * the blank gaps (runs of four or more spaces) the lines leave for them.
     */
    private void drawGapText(Graphics g, String[] lines, int y, String[] words) {
        int w = 0;
        for (int i = 0; i < lines.length; i++, y += 20) {
            String s = lines[i];
            g.drawString(s, 120, y, 17);
            int a = s.indexOf("    ");
            if (a >= 0 && words != null && w < words.length) {
                int b = a;
                while (b < s.length() && s.charAt(b) == ' ') {
                    b++;
                }
                Font f = g.getFont();
                g.drawString(words[w++], 120 - f.stringWidth(s) / 2 + f.stringWidth(s.substring(0, a)) + f.stringWidth(s.substring(a, b)) / 2, y, 17);
            }
        }
    }

    // messageTexts rows 6-23, one row each: least actingSkill, figureSkill, heightCm, weightKg,
    // fameLevel, actingSkill+singingSkill+figureSkill; isMale (1 set, 0 clear, -1 either), days,
    // pay
    private static final short[][] jobTable = {
        {3, 3, 160, 51, 0, 0, 0, 8, 2500}, {7, 8, 170, 53, 0, 0, 1, 10, 4000}, {13, 20, 175, 61, 0, 0, 1, 16, 6600},
        {0, 0, 0, 0, 30, 0, 0, 9, 3000}, {0, 0, 0, 0, 50, 0, 0, 12, 5000}, {0, 0, 0, 0, 60, 0, 0, 16, 8000},
        {0, 0, 0, 0, 0, 12, -1, 6, 2200}, {0, 0, 0, 0, 0, 30, -1, 8, 3600}, {0, 0, 0, 0, 0, 40, -1, 12, 5000},
        {0, 5, 160, 50, 0, 0, -1, 6, 2000}, {0, 12, 170, 60, 0, 0, -1, 10, 4000}, {0, 20, 172, 62, 0, 0, -1, 15, 6000},
        {0, 0, 160, 0, 0, 10, -1, 6, 2600}, {0, 0, 162, 0, 0, 20, -1, 9, 4600}, {0, 0, 170, 0, 0, 30, -1, 12, 6600},
        {0, 5, 0, 0, 0, 0, -1, 9, 2400}, {0, 12, 0, 0, 0, 0, -1, 12, 4600}, {0, 30, 0, 0, 0, 0, -1, 16, 6800}
    };

    /** Whether the star meets the requirements of the job offered in messageTexts row. */
    private boolean fitsJob(Sprite s, int row) {
        short[] j = jobTable[row - 6];
        return s.actingSkill >= j[0] && s.figureSkill >= j[1] && s.heightCm >= j[2] && s.weightKg >= j[3]
                && s.fameLevel >= j[4] && s.actingSkill + s.singingSkill + s.figureSkill >= j[5]
                && (j[6] == -1 || s.isMale == (j[6] == 1));
    }

    /**
     * Counts the free stars that meet the job of chosenSlot, leaves selectedStar on the first of
     * them, and goes to state 31 (none fit) or the star choice of state 32.
     */
    private void findCandidates(Graphics g) {
        candidateCount = 0;
        for (int i = starCount - 1; i >= 0; i--) {
            if (!stars[i].active && fitsJob(stars[i], jobRows[chosenSlot])) {
                candidateCount++;
                selectedStar = i;
            }
        }
        nextState = (byte) (candidateCount == 0 ? 31 : 32);
    }

    /**
     * Choice among the fitting stars, laid out like paintSelect. Confirming books the star on the
     * job of chosenSlot until dayCount has moved on by the job's days; the first booking, before the
     * street was ever visited, opens dialog 17. Back returns to play without a booking.
     */
    private void drawSelectMenu(Graphics g) {
        Sprite star = stars[selectedStar];
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        panelY = 40;
        drawTallPanel(g);
        g.setColor(16777215);
        g.setClip(panelX + 10, panelY + 4, panelWidth, 147);
        if (candidateCount > 1) {
            g.drawLine(130, 55, 140, 55);
            g.drawLine(135, 50, 140, 55);
            g.drawLine(135, 60, 140, 55);
            g.drawLine(40, 55, 50, 55);
            g.drawLine(45, 50, 40, 55);
            g.drawLine(45, 60, 40, 55);
        }
        g.drawString("选择明星", 95, 45, 20);
        g.drawString("姓名:", 20, 63, 20);
        g.drawString("身高:           cm", 20, 81, 20);
        g.drawString("体重:           kg", 20, 99, 20);
        g.drawString("表演:", 20, 117, 20);
        g.drawString("演唱:", 20, 135, 20);
        g.drawString("形体:", 20, 153, 20);
        g.drawString("知名度:", 85, 135, 20);
        g.drawString(star.label, 70, 63, 0);
        if (needRedraw) {
            portraitSprite.init(new int[]{star.isMale ? 51 : 53, 0, 0, 200, 165});
            needRedraw = false;
        }
        if (panelX < 20) {
            portraitSprite.setAnimation(0);
            portraitSprite.render(portraitSprite.posX, portraitSprite.posY);
            drawNumber(70, 84, star.heightCm, g);
            drawNumber(70, 102, star.weightKg, g);
            drawNumber(70, 120, star.actingSkill, g);
            drawNumber(70, 138, star.singingSkill, g);
            drawNumber(70, 156, star.figureSkill, g);
            drawNumber(155, 139, star.fameLevel, g);
        }
        if ((MainCanvas.pressedKeys & 0x101010L) != 0L) {
            star.active = true;
            jobStars[chosenSlot] = selectedStar;
            slotFree[chosenSlot] = false;
            jobDays[chosenSlot] = jobTable[jobRows[chosenSlot] - 6][7];
            jobStartDays[chosenSlot] = dayCount;
            if (firstStreetVisit) {
                dialogVisible = true;
                stage = 17;
            }
        }
        if ((MainCanvas.pressedKeys & 0x101030L) != 0L) {
            nextState = 1;
            overlayImage = null;
            System.gc();
            panelX = 110;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            needRedraw = true;
            selectedStar = 0;
        } else if ((MainCanvas.pressedKeys & 0x280CL) != 0L) {
            // Left or right steps to the previous or next fitting free star, wrapping around.
            int step = (MainCanvas.pressedKeys & 0x804L) != 0L ? starCount - 1 : 1;
            do {
                selectedStar = (selectedStar + step) % starCount;
            } while (stars[selectedStar].active || !fitsJob(stars[selectedStar], jobRows[chosenSlot]));
            needRedraw = true;
        }
    }

    /**
     * Plan list of the training panels: plans 0, 1 and 2 cost 20, 80 and 320 (charged by
     * paintSelect) and add planIndex + 1. Up and down move planIndex; confirm and back are left to the
     * caller.
     */
    private void drawPlanMenu(Graphics g) {
        if ((MainCanvas.pressedKeys & 0x201L) != 0L && planIndex > 0) {
            planIndex--;
        } else if ((MainCanvas.pressedKeys & 0x8002L) != 0L && planIndex < 2) {
            planIndex++;
        }
        g.setColor(192, 53, 189);
        g.fillRect(40, 90 + planIndex * 30, 160, 18);
        g.setColor(16777215);
        g.drawString("方案一：费用20，属性加1", 120, 90, 17);
        g.drawString("方案二：费用80，属性加2", 120, 120, 17);
        g.drawString("方案三：费用320，属性加3", 120, 150, 17);
    }
/*
 * Draws the game scene's menu screens and reads one frame of key input per call: the three-letter
 * name entry, star selection, the star archive, the recruitment dialog, a scrolling text line and
 * a help message. Each paint method draws from shared fields and then tests MainCanvas.pressedKeys
 * against key masks, with else-if chains so only the first matching mask acts in a frame. A screen
 * exits by writing nextState and putting the panel geometry back to 110, 60, 0, 0. Stars live in
 * stars, with starCount entries filled and selectedStar as the shown entry; money is charged by
 * recruiting and by inviting.
 */


///////// 游戏场景

    /**
     * Each panel sets this to null before System.gc when it closes, so the image can be reclaimed
     * between panels.
     */
    private static Image overlayImage = null;
    private static long timeMark;
    /**
     * On the select screen, true means the chosen star is busy, and a notice replaces the stat
     * panel until it is dismissed.
     */
    static boolean busyNoticeOpen;
    /**
     * Last kind-51 or kind-53 sprite the player touched in currentLevel 1; it is set together with
     * recruitOpen.
     */
    private Sprite recruitSprite = null;

    private int extraCounter = 0;
    private int blinkTimer = 0;                 // 闪烁定时器
    int[] evenSteps = {0, 2, 4, 6, 8, 10, 12, 14};
    int scrollY = 0;
    public static byte[][] dataTable;

    /**
     * Draws the initials prompt and edits charBuffer in place. The row y is 18 * 5 + 30 + 20 = 140
     * and the caption sits 18 above it at 122. Initials are drawn at x 76, 84 and 92 between "* "
     * and " *".
     */
    protected void paintNameEntry(Graphics g) { // 姓名输入界面
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        g.setColor(0, 0, 255);
        g.drawString("输入您的姓名", 50, 106, 0);
        int startY = 30;
        int spacing = 18;
        int baseY = spacing * 5 + startY + 20;
        g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        g.setColor(16777215);
        // Centres the caption on the 240-pixel-wide screen: (240 - text width) / 2.
        g.drawString("名字缩写:", (MainCanvas.SCREEN_WIDTH - g.getFont().stringWidth("名字缩写:")) / 2, baseY - 18, 0);
        int textX = 60;
        GameMenuScreen.drawText(g, "* ", textX, baseY);
        GameMenuScreen.drawText(g, " ", textX + 8, baseY);
        textX += 16;
        String str = new String(charBuffer, 0, charBuffer.length);
        // The cursor position is skipped on frames where the blink test fails, and the x step of 8
        // is kept either way so the other letters do not shift.
        for (int i = 0; i < 3; i += 1) {
            if (i != nameCursor) {
                GameMenuScreen.drawText(g, str.substring(i, i + 1), textX, baseY);
            } else if (blinkTimer % 4 == 1) {
                GameMenuScreen.drawText(g, str.substring(i, i + 1), textX, baseY);
            }

            textX += 8;
        }

        GameMenuScreen.drawText(g, " ", textX, baseY);
        GameMenuScreen.drawText(g, "*", textX + 8, baseY);
        blinkTimer++;
        // Moving left stops at position 0.
        if ((MainCanvas.pressedKeys & 1050624L) != 0L) {
            if (nameCursor > 0) {
                nameCursor = (byte) (nameCursor - 1);
            }
        } else if ((MainCanvas.pressedKeys & 1056768L) != 0L) {
            nameCursor = (byte) (nameCursor + 1);
        } else if ((MainCanvas.pressedKeys & 1081344L) != 0L) {
            // Wraps Z back to A; any other letter steps to the next character code, so 'C' becomes
            // 'D'.
            if (charBuffer[nameCursor] == 'Z') {
                charBuffer[nameCursor] = 'A';
            } else {
                ++charBuffer[nameCursor];
            }
        } else if ((MainCanvas.pressedKeys & 1049088L) != 0L) {
            // The reverse direction wraps A to Z.
            if (charBuffer[nameCursor] == 'A') {
                charBuffer[nameCursor] = 'Z';
            } else {
                --charBuffer[nameCursor];
            }
        } else if ((MainCanvas.pressedKeys & 1052672L) != 0L) {
            // Confirm moves the cursor on and calls loadStage with the current currentLevel while the
            // cursor is at most 3.
            ++nameCursor;
            if (nameCursor <= 3) {
                loadStage(currentLevel);
            }
        }

    }
    /**
     * Variant (second init value) of the slot-14 item given to each new star, post-incremented:
     * nextFemaleStyle for stars without isMale, nextMaleStyle for those with it.
     */
    private short nextFemaleStyle = 1;      // 新女明星的下一个款式
    /**
     * Maps chosenSlot to a row of messageTexts, e.g. slot 2 shows row 12.
     */
    /**
     * Per-slot value read alongside slotFree; an entry of -1 on a slot that is no longer free
     * marks it finished, and finished slots get a fixed replyLine instead of a random one.
     */
     /**
      * Always saved and loaded as exactly six single bytes, so each value round-trips only within
      * -128..127.
      */
    private short[] jobRows = {6, 9, 12, 15, 18, 21}; // 每个委托人下一份工作的行号
    /**
     * Index of the star on screen; the left and right masks wrap it within 0 to starCount - 1.
     */
    /**
     * Index of the star whose stats a finished game raises, shared by stars and statCaps.
     * Every exit from a finished game puts it back to 0.
     */
	/**
	 * Index of the current star into both stars and statCaps; every stage exit sets it back
	 * to 0.
	 */
    private static int selectedStar = 0; // 当前选中的明星

    /**
     * Star selection screen: shows the chosen star and either invites it, goes back, or steps to
     * the previous or next star.
     */
    private void paintSelect(Graphics g) {
        // 添加图片加载保护
        try {
            // Images load only when missing, and a load failure is swallowed, leaving that slot
            // null.
            if (images[51] == null) images[51] = Image.createImage("/res/51.png");
            if (images[53] == null) images[53] = Image.createImage("/res/53.png");
        } catch (Exception e) {
            // 处理图片加载异常
        }

        g.setFont(smallFont);
        if (busyNoticeOpen) { //离开
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
            panelY = 60;
            panelY = 100;
            drawShortPanel(g);
            // The clip width works out to panelWidth, since panelX cancels in the expression.
            g.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 60);
            g.setColor(16777215);
            g.drawString("明星已经外出", 120, 125, 17);
            // Dismissing the busy notice clears busyNoticeOpen and resets the panel, so the selection
            // panel is drawn again next frame.
            if ((MainCanvas.pressedKeys & 1052720L) != 0L) { // 按键掩码：0001 0000 0001 0000 0011 0000
                busyNoticeOpen = false;
                panelX = 110;
                panelY = 60;
                panelWidth = 0;
                edgeTileCount = 0;
            }
        } else {
            panelY = 40;
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
            drawTallPanel(g);
            g.setColor(16777215);
            g.setClip(this.panelX + 10,this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 147);
            // Arrows to both sides are drawn only when there is more than one star to step
            // through.
            if (starCount > 1) { //数量指示箭头
                g.setColor(16777215);
                g.drawLine(130, 55, 140, 55);
                g.drawLine(135, 50, 140, 55);
                g.drawLine(135, 60, 140, 55);
                g.drawLine(40, 55, 50, 55);
                g.drawLine(45, 50, 40, 55);
                g.drawLine(45, 60, 40, 55);
            }
            g.drawString("选择明星", 95, 45, 20);
            g.drawString("姓名:", 20, 63, 20);
            g.drawString("身高:           cm", 20, 81, 20);
            g.drawString("体重:           kg", 20, 99, 20);
            g.drawString("表演:", 20, 117, 20);
            g.drawString("演唱:", 20, 135, 20);
            g.drawString("形体:", 20, 153, 20);
            g.drawString(stars[selectedStar].label, 70, 63, 0);
            // isMale stars use image 51 for the portrait, the others image 53.
            if (needRedraw) {
                if (stars[selectedStar].isMale) {
                    portraitSprite.init(new int[]{51, 0, 0, 200, 165});
                } else {
                    portraitSprite.init(new int[]{53, 0, 0, 200, 165});
                }
                needRedraw = false;
            }
            g.setClip(this.panelX + 10,this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 147);
            if (panelX < 20) {
                portraitSprite.setAnimation(0);
                portraitSprite.render(portraitSprite.posX, portraitSprite.posY);
                drawNumber(70,84,stars[selectedStar].heightCm,g);
                drawNumber(70, 102, stars[selectedStar].weightKg, g);
                // If the three stats together reach the column 3 limit, all three are drawn small;
                // otherwise each is compared with its own limit, e.g. actingSkill 40 with limit 30 is
                // small while the others may stay normal.
                if (stars[selectedStar].actingSkill+stars[selectedStar].singingSkill+stars[selectedStar].figureSkill>=statCaps[selectedStar][3]){
                    drawSmallNumber(70,120,stars[selectedStar].actingSkill ,g);
                    drawSmallNumber(70,138,stars[selectedStar].singingSkill,g);
                    drawSmallNumber(70,156,stars[selectedStar].figureSkill,g);
                }else{
                    if (stars[selectedStar].actingSkill>=statCaps[selectedStar][0]) drawSmallNumber(70,120,stars[selectedStar].actingSkill ,g); else drawNumber(70,120,stars[selectedStar].actingSkill,g);
                    if (stars[selectedStar].singingSkill>=statCaps[selectedStar][1]) drawSmallNumber(70,138,stars[selectedStar].singingSkill,g);else drawNumber(70,138, stars[selectedStar].singingSkill,g);
                    if (stars[selectedStar].figureSkill>=statCaps[selectedStar][2]) drawSmallNumber(70,156,stars[selectedStar].figureSkill,g);else drawNumber(70,156,stars[selectedStar].figureSkill,g);
                }
            }
            if ((MainCanvas.pressedKeys & 1052688L) != 0L) { //邀请
                // A star that is already active cannot be invited; this turns on the busy notice.
                if (stars[selectedStar].active) {
                    busyNoticeOpen = true;
                } else { //明星空闲
                    switch (activityIndex) {
                        case 0: nextState = 24; MainCanvas.playTrack(8); break;
                        // For choice 1, weightMode 0 leads to state 22 with track 5, anything
                        // else to 23 with track 6.
                        case 1: if (weightMode==0){nextState = 22; MainCanvas.playTrack(5);}else {nextState=23; MainCanvas.playTrack(6);} break;
                        case 2: nextState = 20; MainCanvas.playTrack(7); break;
                        case 3: nextState = 19; MainCanvas.playTrack(4); break;
                        case 4: nextState = 16; MainCanvas.playTrack(3); break;
                        default: break;
                    }
                    // The overlay reference is dropped and a collection is requested before the
                    // scene changes.
                    overlayImage = null;
                    System.gc();
                    panelX = 110;
                    panelY = 60;
                    panelWidth = 0;
                    edgeTileCount = 0;
                    needRedraw = true;
                    archiveOpen = false;
                    if (planIndex == 0) money -= 20;
                    else if (planIndex == 1) money -= 80;
                    else if (planIndex == 2) money -= 320;

                }
            } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
                nextState = 1;
                overlayImage = null;
                System.gc();
                panelX = 110;
                panelY = 60;
                panelWidth = 0;
                edgeTileCount = 0;
                archiveOpen = false;
                selectedStar = 0;
                planIndex = 0;
                switch (activityIndex) {
                    case 0:
                        player.posX = 345;
                        player.posY = 118;
                        break;
                    case 1:
                        player.posX = 348;
                        player.posY = 74;
                        break;
                    case 2:
                        player.posX = 304;
                        player.posY = 314;
                        break;
                    case 3:
                        player.posX = 300;
                        player.posY = 78;
                        player.flipFlags = 0;
                        player.setAnimation(4);
                        break;
                    case 4:
                        player.posX = 212;
                        player.posY = 422;
                        break;
                    default:
                        break;
                }
            } else if ((MainCanvas.pressedKeys & 2052L) != 0L) { //key 4
                // Wraps downward: with 3 stars, index 0 becomes -1 and then 2.
                --selectedStar;
                if (selectedStar < 0) {
                    selectedStar = starCount - 1;
                }
                if (starCount > 1) {
                    needRedraw = true;
                }
            } else if ((MainCanvas.pressedKeys & 8200L) != 0L) { // key 6
                // Wraps upward: with 3 stars, index 2 becomes 3, which exceeds 2, so it goes back
                // to 0.
                ++selectedStar;
                if (selectedStar > starCount - 1) {
                    selectedStar = 0;
                }
                if (starCount > 1) {
                    needRedraw = true;
                }
            }
        }
    }

    /**
     * Read-only star archive: the selection layout plus status and fame, with one exit mask and
     * the same stepping keys.
     */
    private void paintArchive(Graphics g) {
        // 添加图片加载保护
        try {
            if (images[51] == null) images[51] = Image.createImage("/res/51.png");
            if (images[53] == null) images[53] = Image.createImage("/res/53.png");
        } catch (Exception e) {
            // 处理图片加载异常
        }

        panelY = 40;
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        drawTallPanel(g);
        g.setColor(16777215);
        g.setClip(this.panelX + 10,this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 147);
        if (starCount > 1) { //数量指示箭头
            g.setColor(16777215);
            g.drawLine(160, 55, 170, 55);
            g.drawLine(165, 50, 170, 55);
            g.drawLine(165, 60, 170, 55);
            g.drawLine(70, 55, 80, 55);
            g.drawLine(75, 50, 70, 55);
            g.drawLine(75, 60, 70, 55);
        }
        g.drawString("明星档案", 95, 45, 20);
        g.drawString("姓名:", 20, 63, 20);
        g.drawString("身高:          cm", 20, 81, 20);
        g.drawString("体重:          kg", 20, 99, 20);
        g.drawString("表演:", 20, 117, 20);
        g.drawString("演唱:", 20, 135, 20);
        g.drawString("形体:", 20, 153, 20);
        g.drawString("状况:", 45, 168, 20);
        g.drawString("知名度:", 85, 135, 20);
        // A star's active flag shows as on a task, otherwise as idle.
        if (!stars[selectedStar].active) {
            g.drawString("空闲中", 85,168, 20);
        } else{
            g.drawString("任务中", 85,168, 20);
        }
        g.drawString(stars[selectedStar].label, 70, 63, 0);
        g.setColor(16777215);
        if (needRedraw) {
            if (stars[selectedStar].isMale) {
                portraitSprite.init(new int[]{51, 0, 0, 205, 165});
            } else {
                portraitSprite.init(new int[]{53, 0, 0, 205, 165});
            }
            needRedraw = false;
        }
        g.setClip(this.panelX + 10,this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 147);
        if (panelX < 20) {
            portraitSprite.setAnimation(0);
            portraitSprite.render(portraitSprite.posX, portraitSprite.posY);
            drawNumber(70,84,stars[selectedStar].heightCm,g);
            drawNumber(70, 102, stars[selectedStar].weightKg, g);
            // Fame of 100 or more is drawn with the small number routine.
            if (stars[selectedStar].fameLevel>= 100L) drawSmallNumber(155,  139,stars[selectedStar].fameLevel,g);
            else drawNumber(155,139,stars[selectedStar].fameLevel,g);
            if (stars[selectedStar].actingSkill+stars[selectedStar].singingSkill+stars[selectedStar].figureSkill>=statCaps[selectedStar][3]){
                drawSmallNumber(70,120,stars[selectedStar].actingSkill ,g);
                drawSmallNumber(70,138,stars[selectedStar].singingSkill,g);
                drawSmallNumber(70,156,stars[selectedStar].figureSkill,g);
            }else{
                if (stars[selectedStar].actingSkill>=statCaps[selectedStar][0]) drawSmallNumber(70,120,stars[selectedStar].actingSkill ,g); else drawNumber(70,120,stars[selectedStar].actingSkill,g);
                if (stars[selectedStar].singingSkill>=statCaps[selectedStar][1]) drawSmallNumber(70,138,stars[selectedStar].singingSkill,g);else drawNumber(70,138, stars[selectedStar].singingSkill,g);
                if (stars[selectedStar].figureSkill>=statCaps[selectedStar][2]) drawSmallNumber(70,156,stars[selectedStar].figureSkill,g);else drawNumber(70,156,stars[selectedStar].figureSkill,g);
            }
        }
        // Leaving the archive puts the player at 60, 175 and moves stage from 3 to 4; other stages
        // are left alone.
        if ((MainCanvas.pressedKeys & 1052720L) != 0L) { // 按键掩码：0001 0000 0001 0000 0011 0000
            nextState = 1;
            overlayImage = null;
            System.gc();
            panelX = 110;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            needRedraw = true;
            archiveOpen = false;
            player.posX = 60;
            player.posY = 175;
            selectedStar = 0;
            if (this.stage == 3) {
                stage++;
            }
        } else if ((MainCanvas.pressedKeys & 2052L) != 0L) { //key 4
            --selectedStar;
            if (selectedStar < 0) {
                selectedStar = starCount - 1;
            }
            if (starCount > 1) {
                needRedraw = true;
            }
        } else if ((MainCanvas.pressedKeys & 8200L) != 0L) { // key 6
            ++selectedStar;
            if (selectedStar > starCount - 1) {
                selectedStar = 0;
            }
            if (starCount > 1) {
                needRedraw = true;
            }
        }
    }

    /**
     * Recruitment dialog; each confirm press advances dialogStep, and reaching step 5 creates the
     * new star inside this draw call.
     */
    private void paintDialog(Graphics g) {
        panelY = 100;
        drawShortPanel(g);
        g.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 60);
        g.setColor(16777215);
        if (dialogStep == 0) {
            g.drawString("我发现您很适合做明", 120, 125, 17);
            g.drawString("星。是否考虑下呢？", 120, 145, 17);
        } else if (dialogStep == 1) {
            g.drawString("当然好呀！但要先给", 120, 125, 17);
            g.drawString("我定金。同意吗？", 120, 145, 17);
        } else if (dialogStep == 2) {
            g.drawString("定金已交，你发现了", 120, 125, 17);
            g.drawString("一名未来的明星！", 120, 145, 17);
        } else if (dialogStep == 3) {
            g.drawString("你已经找到了所有的", 120, 125, 17);
            g.drawString("明星！加紧完成任务", 120, 145, 17);
        } else if (dialogStep == 4) {
            g.drawString("您的金钱不够支付定", 120, 125, 17);
            g.drawString("金，招募失败。", 120, 145, 17);
        } else if (dialogStep == 5) {
            // Step 5 does its work in one frame and ends by resetting dialogStep to 0, so the text
            // for step 5 is never shown.
            dialogVisible = true;
            stage = 20;
            nextState = 1;
            panelX = 110;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            // The count goes up first, so with 2 stars the new one uses stars[2], starProfiles[2]
            // and starNames[2].
            starCount++;
            recruitOpen = false;

            // 创建新明星对象
            stars[starCount - 1] = new Sprite();
            stars[starCount - 1].heightCm = starProfiles[starCount-1][0];
            stars[starCount - 1].weightKg = starProfiles[starCount-1][1];
            stars[starCount - 1].label = starNames[starCount-1];
            // With MainCanvas.richStart set, all three stats start at 50 in place of the table
            // values.
            if (!MainCanvas.richStart){
                stars[starCount-1].actingSkill =  starProfiles[starCount-1][2];
                stars[starCount-1].singingSkill = starProfiles[starCount-1][3];
                stars[starCount-1].figureSkill =  starProfiles[starCount-1][4];
            }
            else{
                stars[starCount-1].actingSkill =  50;
                stars[starCount-1].singingSkill = 50;
                stars[starCount-1].figureSkill =  50;
            }
            // 预初始化子精灵容器
            for (int i = 0; i < 16; i++) {
                stars[starCount - 1].children[i] = new Sprite();
            }
            // 男/女明星处理
            if (starProfiles[starCount-1][5] == 0) {
                stars[starCount - 1].isMale = false;
            } else {
                stars[starCount - 1].isMale = true;
            }
            // Child 14 (the slot-14 item) uses image 0x11 with nextFemaleStyle for stars without
            // isMale, or 0xF with nextMaleStyle for those with it, at slightly different positions.
            if (!stars[starCount - 1].isMale) {
                Sprite s = new Sprite();
                s.init(new int[]{0x11, this.nextFemaleStyle++, 0, 152, 191});
                s.lastAnim = 11;
                s.active = true;
                stars[starCount - 1].children[14] = s;
            } else {
                Sprite s = new Sprite();
                s.init(new int[]{0xF, this.nextMaleStyle++, 0, 150, 179});
                s.lastAnim = 11;
                s.active = true;
                stars[starCount - 1].children[14] = s;
            }
            // The held sprite is handed to clearSlot and dropped before the dialog resets.
            clearSlot(recruitSprite);
            recruitSprite = null;
            System.gc();
            dialogStep = 0;
        }
        // Confirm path: 0 goes to 1; 1 goes to 2 and charges the deposit or jumps to 4; 2 goes to
        // 3, and with fewer than 10 stars straight on to 5; from 3 the next step is 5; at 4 the
        // dialog closes.
        if ((MainCanvas.pressedKeys & 1052688L) != 0L) { // 按键掩码：0001 0000 0001 0000 0001 0000
            if (dialogStep == 4) {
                nextState = 1;
                panelX = 110;
                panelY = 60;
                panelWidth = 0;
                edgeTileCount = 0;
                recruitOpen = false;
                dialogStep = 0;
            } else {
                if (dialogStep == 3) {
                    dialogStep = 4;
                }
                ++dialogStep;
                if (dialogStep == 3) {
                    if (starCount < 10) {
                        dialogStep = 5;
                    }
                } else if (dialogStep == 2) {
                    // The deposit is checked before it is taken: with money 100 and a cost of 150,
                    // dialogStep becomes 4 and money is unchanged.
                    if (money >= costs[starCount]) {
                        money -= costs[starCount];
                    } else {
                        dialogStep = 4;
                    }
                }
            }
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
            // Backing out in the first two steps resets the dialog without setting nextState; at
            // the shortage notice it closes the dialog like confirm.
            if (dialogStep == 0 || dialogStep == 1) {
                recruitOpen = false;
                dialogStep = 0;
            } else if (dialogStep == 4) {
                nextState = 1;
                panelX = 110;
                panelY = 60;
                panelWidth = 0;
                edgeTileCount = 0;
                recruitOpen = false;
                dialogStep = 0;
            }
        }
    }

    /**
     * Scrolls one reply line right to left along the bottom strip, one step per call, and clears
     * replyScrolling when it has passed.
     */
    private final void paintScrollText(Graphics g) {
        // 确保绘制区域
        g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT); // 全屏裁剪区域
        g.setColor(0);
        // Clears the 24-pixel strip at the bottom so the previous frame's text does not smear.
        g.fillRect(0, 296, 240, 24);
        // Text starts at the right edge and moves 8 pixels per call: offset 0 gives x 240 and
        // offset 30 gives x 0.
        int scrollX = 240 - scrollOffset * 8;
        g.setColor(16777215);
        g.drawString(replyTexts[replyRow][replyLine], scrollX, 302, 0);
        scrollOffset++;
        // Ends once the text's far end, estimated at 16 pixels per character, is at or left of x
        // 0; an 11-character line ends when x reaches -160, at offset 50.
        if (scrollX + (replyTexts[replyRow][replyLine].length() - 1) * 16 <= 0) {
            scrollOffset = 0;
            replyScrolling = false;
        }
    }

    /**
     * Help message panel: draws every line of the selected messageTexts row centred at x 120, 20
     * pixels apart from y 50.
     */
    private final void paintJobOffer(Graphics g) {
        panelY = 40;
        drawTallPanel(g);
        g.setColor(16777215);
        g.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 147);
        for (int i = 0; i < messageTexts[jobRows[chosenSlot]].length; ++i) {
            g.drawString(messageTexts[jobRows[chosenSlot]][i], 120, 50 + i * 20, 17);
        }
        g.setColor(255, 0, 0);
        // Closing either sets dialogVisible and stage 16 on the first run or asks for state 30,
        // then releases the overlay and resets the panel with panelX at 107.
        if ((MainCanvas.pressedKeys & 1052720L) != 0L) { // 按键掩码：0001 0000 0001 0000 0011 0000
            if (noTrainingPassed) {
                dialogVisible = true;
                stage = 16;
            } else {
                nextState = 30;
            }
            overlayImage = null;
            System.gc();
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            jobOfferOpen = false;
        }
    }
/*
 * Runs a 240×320 dress-up shop screen and the gender choice that comes before it, drawing straight
 * to a MIDP Graphics and reading key bits from MainCanvas.pressedKeys once per call. handleShopInput is
 * a small state machine on shopDepth: level 0 picks a star and a category, level 1 picks a row
 * within the category, and level 2 pages through variants that can be bought with money.
 * activeSlots holds the 16 sprites being previewed, while stars[dressedStar].children keeps the
 * stored outfit. Sprites are committed back to stars when leaving level 2 or the shop. Static
 * fields (images, shopSprites, money, counters) are shared by every instance, and leaving the shop
 * releases image references and sets nextState to STATE_BASE.
 */

    /**
     * One entry per category/categoryRow pair. The category offsets 0, 3, 7, 9, 12 plus categoryRow cover
     * indices 0..15, and the entry becomes pageCount at depth 2.
     */
    private int[] malePageCounts = {5, 0, 3, 0, 7, 5, 0, 3, 3, 4, 0, 0, 3, 0, 2, 3};
    private int[] femalePageCounts = {6, 3, 8, 4, 4, 3, 3, 5, 2, 4, 4, 2, 3, 4, 2, 0};
    /**
     * Current variant page at depth 2, wrapped within 0..pageCount-1.
     */
    private int pageIndex = 0;
    private int pageCount = 0;
    /**
     * Highest usable starCursor. Example: starCount 5 with maleSets gives 4 >= 1 then 4 >= 4, so
     * maxStarCursor ends at 1.
     */
    private static int maxStarCursor;
    /**
     * Dance pad currently lit, 0 to 3. It is set to 4 after any scored or wrong press, so no pad
     * is lit and the same light cannot be scored twice.
     */
    private static int litPad;

    /**
     * Draws the gender screen and handles its keys in the same call, so input is read once per
     * repaint. The two cursor keys only toggle sexChoice between 0 and 1, and confirming loads the
     * stage.
     */
    protected void paintGenderSelect(Graphics g) {
        // Below 3 nothing is drawn and no key is consumed.
        if (nameCursor >= 3) {
            g.setColor(150, 100, 0);
            g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
            g.setColor(0);
            g.drawString("选择您的性别:", 80, 30, 0);
            // The marker rectangle sits under one of the two portraits drawn at x 60 and x 100.
            if (sexChoice == 0) {
                g.fillRect(60, 80, 20, 10);
            } else {
                g.fillRect(100, 80, 20, 10);
            }
            g.drawImage(images[50], 60, 60, 0);
            g.drawImage(images[52], 100, 60, 0);
            // Decrementing from 0 wraps to 1, and incrementing from 1 wraps to 0, so with two
            // choices both keys simply flip the value.
            if ((MainCanvas.pressedKeys & 0x100800) != 0L) {
                sexChoice--;
                if (sexChoice < 0) {
                    sexChoice = 1;
                }
            } else if ((MainCanvas.pressedKeys & 0x102000) != 0L) {
                sexChoice++;
                if (sexChoice > 1) {
                    sexChoice = 0;
                }
            } else if ((MainCanvas.pressedKeys & 0x108000) != 0 || (MainCanvas.pressedKeys & 0x100200) != 0) {
            } else {
                // This branch is reached only when none of the earlier masks matched. Keys in the
                // previous, empty branch are swallowed and never confirm.
                if ((MainCanvas.pressedKeys & 0x101000) != 0L) {
                    if (sexChoice == 0) {
                        playerAnimSlot = 50;
                    } else {
                        playerAnimSlot = 52;
                    }
                    // loadStage receives the static currentLevel, so the stage loaded depends on that
                    // field rather than on the choice made here.
                    loadStage(currentLevel);
                }
            }
        }
    }

    // retries until the resource can be opened
    protected final InputStream loadResource(String path) {
        InputStream is = getClass().getResourceAsStream(path);
        // The loop exits only with a non-null stream, so callers never get null back and own
        // closing the stream.
        while (is == null) {
            is = getClass().getResourceAsStream(path);
        }
        return is;
    }

    /**
     * Puts spr into the first inactive entry of pool kind, tagging it with the pool via animMode
     * and restarting its frame timer. When every entry is active, it prints kind, seqId,
     * startFrame and a message, and returns with spr left untouched.
     */
    private void placeInSlot(Sprite spr, int kind) {
        int idx;
        // Stops at the first entry whose active flag is false. idx equals the length only if all
        // entries are active.
        for (idx = 0; idx < spriteLayers[kind].length; idx++) {
            if (!spriteLayers[kind][idx].active) {
                break;
            }
        }
        if (idx == spriteLayers[kind].length) {
            System.out.println(kind + "");
            System.out.println(spr.seqId + "");
            System.out.println(spr.startFrame + "");
            System.out.println("no more space");
            return;
        }
        // kind is narrowed to a byte, so it must fit in -128..127.
        spr.animMode = (byte) kind;
        spr.active = true;
        spr.frameTimer = 0;
        spriteLayers[kind][idx] = spr;
    }

    /**
     * Only deactivates the sprite and leaves it in its pool, where placeInSlot can later overwrite
     * that entry.
     */
    private void clearSlot(Sprite spr) {
        if (!spr.active) {
            return;
        }
        // Calling this again on an inactive sprite does nothing, because of the early return
        // above.
        spr.active = false;
    }

    /**
     * Loads only a subset of resource images into images and sets every other index to null.
     * Example: with imageCount 60 it loads 0-3, 44 and 49-57, and sets 4-43, 45-48, 58 and 59 to
     * null.
     */
    private void loadImages() {
        try {
            for (int i = 0; i < imageCount; i++) {
                // Indices 4..43 and 45..48, plus the last two indices, are left null here.
                if ((i > 48 && i < imageCount - 2) || i < 4 || i == 44) {
                    images[i] = Image.createImage("/res/" + i + ".png");
                } else {
                    images[i] = null;
                }
            }
            // Requests collection after the unused entries have been set to null. An IOException
            // skips this call and stops the loop, leaving the later entries as they were.
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Runs one update step, then scrolls the map only when the player is within margin pixels of a
     * view edge. player must be non-null by the time this runs.
     */
    private void updateWorld() {
        updateSprites();
        updateHero();
        // With cameraX 0 and margin 88, the map follows when posX is above 152 or below 88,
        // keeping the player inside the middle band of the 240-pixel width.
        if (player.posX
                > 240 + TileMap.cameraX - margin
                || player.posX < TileMap.cameraX + margin) {
            tileMap.followX(player);
        }
        // Same test vertically for the 320-pixel height. With cameraY 0, the map follows when posY
        // is above 232 or below 88.
        if (player.posY
                > 320 + TileMap.cameraY - margin
                || player.posY < TileMap.cameraY + margin) {
            tileMap.followY(player);
        }
    }

    private void updateTimer() {
    }

    /**
     * Handles one shop frame: the first-call setup of maxStarCursor, the pageCount refresh at depth
     * 2, at most one key action picked by the first matching mask, then repositioning of the menu
     * sprites. Purchases, previews and leaving the shop all go through here.
     */
    private void handleShopInput() {
        // maxStarCursor keeps counting up while set values stay at most starCount - 1, to the end
        // of the set table. If even the first value is larger, maxStarCursor keeps its previous value.
        if (!maxStarCursorReady) {
            if (maleShop) {
                maxStarCursorReady = true;
                for (int i = 0; i < maleSets.length && starCount - 1 >= maleSets[i]; i++) {
                    maxStarCursor = i;
                }
            } else {
                maxStarCursorReady = true;
                for (int i = 0; i < femaleSets.length && starCount - 1 >= femaleSets[i]; i++) {
                    maxStarCursor = i;
                }
            }
        }
        // pageCount is refreshed at the top of the call, so after moving to depth 2 it is set on
        // the following call. Example: category 3, categoryRow 2 gives index 11, so malePageCounts yields 0
        // and femalePageCounts yields 2.
        if (shopDepth == 2) {
            int base = 0;
            switch (category) {
                case 0:
                    base = 0;
                    break;
                case 1:
                    base = 3;
                    break;
                case 2:
                    base = 7;
                    break;
                case 3:
                    base = 9;
                    break;
                case 4:
                    base = 12;
                    break;
            }
            if (maleShop) {
                pageCount = malePageCounts[base + categoryRow];
            } else {
                pageCount = femalePageCounts[base + categoryRow];
            }
        }
        // Confirm: moves one level deeper. Entering depth 1 resets the row and page count, and
        // confirming again at depth 2 tries to buy the variant shown.
        if ((MainCanvas.pressedKeys & 0x101010) != 0) {
            shopDepth++;
            if (shopDepth == 1) {
                categoryRow = 0;
                pageCount = 0;
            } else if (shopDepth == 2) {
            } else {
                // Depth is clamped back to 2, so each extra confirm is one purchase attempt and
                // never goes deeper.
                if (shopDepth > 2) {
                    shopDepth = 2;
                    // The category/categoryRow pair picks a fixed slot: category 0 uses slots 14, 13,
                    // 15; category 1 uses 0, 4, 5, 6; category 2 uses 11, 12; category 3 uses 2,
                    // 3, 1; category 4 uses 8, 10, 9, 7.
                    switch (category) {
                        case 0:
                            switch (categoryRow) {
                                case 0:
                                    // An attempt only happens when the slot holds a different
                                    // sprite object from the one stored in the star. A slot still
                                    // equal to the star's child costs nothing and opens no dialog.
                                    if (stars[dressedStar].children[14] != activeSlots[14]) {
                                        // Price is the slot sprite's itemPrice. On success isBought marks
                                        // the sprite as bought, which is what the back and exit
                                        // paths check before keeping it.
                                        if (money >= activeSlots[14].itemPrice) {
                                            activeSlots[14].isBought = true;
                                            money -= activeSlots[14].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (stars[dressedStar].children[13] != activeSlots[13]) {
                                        if (money >= activeSlots[13].itemPrice) {
                                            activeSlots[13].isBought = true;
                                            money -= activeSlots[13].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (stars[dressedStar].children[15] != activeSlots[15]) {
                                        if (money >= activeSlots[15].itemPrice) {
                                            activeSlots[15].isBought = true;
                                            money -= activeSlots[15].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 1:
                            switch (categoryRow) {
                                case 0:
                                    if (stars[dressedStar].children[0] != activeSlots[0]) {
                                        if (money >= activeSlots[0].itemPrice) {
                                            activeSlots[0].isBought = true;
                                            money -= activeSlots[0].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (stars[dressedStar].children[4] != activeSlots[4]) {
                                        if (money >= activeSlots[4].itemPrice) {
                                            activeSlots[4].isBought = true;
                                            money -= activeSlots[4].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (stars[dressedStar].children[5] != activeSlots[5]) {
                                        if (money >= activeSlots[5].itemPrice) {
                                            activeSlots[5].isBought = true;
                                            money -= activeSlots[5].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (stars[dressedStar].children[6] != activeSlots[6]) {
                                        if (money >= activeSlots[6].itemPrice) {
                                            activeSlots[6].isBought = true;
                                            money -= activeSlots[6].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 2:
                            switch (categoryRow) {
                                case 0:
                                    if (stars[dressedStar].children[11] != activeSlots[11]) {
                                        if (money >= activeSlots[11].itemPrice) {
                                            activeSlots[11].isBought = true;
                                            money -= activeSlots[11].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (stars[dressedStar].children[12] != activeSlots[12]) {
                                        if (money >= activeSlots[12].itemPrice) {
                                            activeSlots[12].isBought = true;
                                            money -= activeSlots[12].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 3:
                            switch (categoryRow) {
                                case 0:
                                    if (stars[dressedStar].children[2] != activeSlots[2]) {
                                        if (money >= activeSlots[2].itemPrice) {
                                            activeSlots[2].isBought = true;
                                            money -= activeSlots[2].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (stars[dressedStar].children[3] != activeSlots[3]) {
                                        if (money >= activeSlots[3].itemPrice) {
                                            activeSlots[3].isBought = true;
                                            money -= activeSlots[3].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (stars[dressedStar].children[1] != activeSlots[1]) {
                                        if (money >= activeSlots[1].itemPrice) {
                                            activeSlots[1].isBought = true;
                                            money -= activeSlots[1].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 4:
                            switch (categoryRow) {
                                case 0:
                                    if (stars[dressedStar].children[8] != activeSlots[8]) {
                                        if (money >= activeSlots[8].itemPrice) {
                                            activeSlots[8].isBought = true;
                                            money -= activeSlots[8].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (stars[dressedStar].children[10] != activeSlots[10]) {
                                        if (money >= activeSlots[10].itemPrice) {
                                            activeSlots[10].isBought = true;
                                            money -= activeSlots[10].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (stars[dressedStar].children[9] != activeSlots[9]) {
                                        if (money >= activeSlots[9].itemPrice) {
                                            activeSlots[9].isBought = true;
                                            money -= activeSlots[9].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (stars[dressedStar].children[7] != activeSlots[7]) {
                                        if (money >= activeSlots[7].itemPrice) {
                                            activeSlots[7].isBought = true;
                                            money -= activeSlots[7].itemPrice;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                }
            }
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
            // Leaving depth 2: slots not bought fall back to the star's stored sprites, and
            // bought ones are written into the star.
            if (shopDepth == 2) {
                for (int i = 0; i < 16; i++) {
                    if (!activeSlots[i].isBought) {
                        activeSlots[i] = stars[dressedStar].children[i];
                    } else {
                        stars[dressedStar].children[i] = activeSlots[i];
                    }
                }
                // Brings back layers that may be hidden. For the male set, slot 4 is re-shown only
                // when star child 5 has no positive seqId. For the female set, it happens when
                // child 6 has none, and then slots 4, 5, 2 and 3 are re-shown.
                if (stars[dressedStar].children[6].seqId > 0 || maleShop) {
                    if ((stars[dressedStar].children[5].seqId <= 0) && maleShop) {
                        if (activeSlots[4].seqId > 0) {
                            activeSlots[4].active = true;
                        }
                    }
                } else {
                    // Only sprites with a positive seqId are made active. Empty slots stay as they
                    // are.
                    if (activeSlots[4].seqId > 0) {
                        activeSlots[4].active = true;
                    }
                    if (activeSlots[5].seqId > 0) {
                        activeSlots[5].active = true;
                    }
                    if (activeSlots[2].seqId > 0) {
                        activeSlots[2].active = true;
                    }
                    if (activeSlots[3].seqId > 0) {
                        activeSlots[3].active = true;
                    }
                }
            }
            // Example: back from depth 0 makes shopDepth -1, which takes the exit branch below on this
            // same call.
            shopDepth--;
            // categoryRow -1 is not a valid row. The next confirm at depth 1 resets it to 0 before it
            // indexes a cost table.
            if (shopDepth == 0) {
                categoryRow = -1;
            } else if (shopDepth == 1) {
                int base = 0;
                // Arriving back at depth 1 rebuilds slot 15 to match slot 14's currentAnim. A new
                // sprite is stored in both the slot and the star, so the two stay the same
                // object.
                if (activeSlots[14].currentAnim >= 0) {
                    if (maleShop) {
                        // For the male seqId 6 sprite, slot 14's currentAnim 1, 0, 2, 4, 3 maps to
                        // a second init value of 3, 4, 2, 1, 0, and slot 14 is hidden. Any other
                        // currentAnim keeps 0.
                        if (activeSlots[15].seqId == 6) {
                            if (activeSlots[14].currentAnim == 1) {
                                base = 3;
                            } else if (activeSlots[14].currentAnim == 0) {
                                base = 4;
                            } else if (activeSlots[14].currentAnim == 2) {
                                base = 2;
                            } else if (activeSlots[14].currentAnim == 4) {
                                base = 1;
                            } else if (activeSlots[14].currentAnim == 3) {
                                base = 0;
                            }
                            activeSlots[14].active = false;
                            System.out.println(base);
                            Sprite s = new Sprite();
                            // Trailing values 150, 179 match those used for the male seqId-14
                            // cursor item further down.
                            s.init(new int[]{activeSlots[15].seqId,
                                        base, 0, 150, 179
                                    });
                            s.active = true;
                            activeSlots[15] = s;
                            // The star now points at the rebuilt sprite, so later comparisons
                            // with activeSlots[15] see them as equal.
                            stars[dressedStar].children[15] = activeSlots[15];
                        } else {
                            System.out.println("true");
                            activeSlots[14].active = true;
                        }
                    } else {
                        // Only female seqIds 9, 10 and 12 are rebuilt. Any other seqId just
                        // re-shows slot 14.
                        if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                            // currentAnim 0 gives 1 for seqId 10 and 2 for seqId 9. For seqId 12
                            // it gives 2, unless its own currentAnim is 2, where it stays 0.
                            if (activeSlots[14].currentAnim == 0) {
                                if (activeSlots[15].seqId == 10) {
                                    base = 1;
                                } else if (activeSlots[15].seqId == 9) {
                                    base = 2;
                                } else if (activeSlots[15].seqId == 12) {
                                    if (activeSlots[15].currentAnim == 2) {
                                    } else {
                                        base = 2;
                                    }
                                }
                                activeSlots[14].active = false;
                            } else if (activeSlots[14].currentAnim == 3) {
                                // currentAnim 3 gives 2 for seqId 10, 1 for seqId 9 and 3 for
                                // seqId 12.
                                if (activeSlots[15].seqId == 10) {
                                    base = 2;
                                } else if (activeSlots[15].seqId == 9) {
                                    base = 1;
                                } else if (activeSlots[15].seqId == 12) {
                                    base = 3;
                                }
                                activeSlots[14].active = false;
                            } else {
                                // Any other currentAnim keeps slot 14 visible and rebuilds slot 15
                                // with 0.
                                activeSlots[14].active = true;
                            }
                            // Rebuilt with the female trailing values 152, 191, the same as the
                            // seqId-16 cursor item.
                            Sprite s = new Sprite();
                            s.init(new int[]{activeSlots[15].seqId,
                                        base, 0, 152, 191
                                    });
                            s.active = true;
                            activeSlots[15] = s;
                            stars[dressedStar].children[15] = activeSlots[15];
                        } else {
                            activeSlots[14].active = true;
                        }
                    }
                }
            } else if (shopDepth < 0) {
                // Leaving the shop: bought slots are kept in the star, and unbought previews are
                // dropped with activeSlots.
                for (int i = 0; i < 16; i++) {
                    if (activeSlots[i].isBought) {
                        stars[dressedStar].children[i] = activeSlots[i];
                    }
                }
                // Empties the shop sprites, so the item loop at the end of this call does nothing.
                shopSprites.removeAllElements();
                // Releases the image range of the sex just shown. The male range is 18-31 plus 5,
                // 6, 7, 14, 15 and 47. The female range is 4-17 except 5-7, plus 31-41 and 48.
                if (maleShop) {
                    for (int i = 18; i < 32; i++) {
                        if (images[i] != null) {
                            images[i] = null;
                        }
                    }
                    if (images[5] != null) {
                        images[5] = null;
                    }
                    if (images[6] != null) {
                        images[6] = null;
                    }
                    if (images[7] != null) {
                        images[7] = null;
                    }
                    if (images[14] != null) {
                        images[14] = null;
                    }
                    if (images[15] != null) {
                        images[15] = null;
                    }
                    if (images[47] != null) {
                        images[47] = null;
                    }
                } else {
                    for (int i = 4; i < 18; i++) {
                        if (i != 7 && i != 5 && i != 6) {
                            if (images[i] != null) {
                                images[i] = null;
                            }
                        }
                    }
                    for (int i = 31; i < 42; i++) {
                        if (images[i] != null) {
                            images[i] = null;
                        }
                    }
                    if (images[48] != null) {
                        images[48] = null;
                    }
                }
                // Image 42 and the background are released for either sex.
                if (images[42] != null) {
                    images[42] = null;
                }
                if (backgroundImage != null) {
                    backgroundImage = null;
                }
                // Runs after every reference has been set to null, so the dropped images can be
                // reclaimed.
                System.gc();
                // The return to the base state happens through nextState. This method does not
                // switch states itself.
                nextState = STATE_BASE;
                // Moves the player 8 pixels down, resets its flip and sets animation 4.
                player.posY += 8;
                player.flipFlags = 0;
                player.setAnimation(4);
                // Resetting maxStarCursorReady makes the next visit recompute maxStarCursor from the starCount
                // of that time.
                maxStarCursor = 0;
                maxStarCursorReady = false;
                dressedStar = 0;
                starCursor = 0;
            }
        } else if ((MainCanvas.pressedKeys & 0x804) != 0L) {
            // Previous key: at depth 2 it moves to the previous page and reloads its sprites, and
            // at depth 0 it moves to the previous star of maleSets/femaleSets.
            if (shopDepth == 2) {
                pageIndex--;
                System.out.println(pageIndex);
                // Wraps to the last page. With pageCount 0, this sets pageIndex to -1.
                if (pageIndex < 0) {
                    pageIndex = pageCount - 1;
                }
                if (maleShop) {
                    previewMaleItem(pageIndex);
                } else {
                    previewFemaleItem(pageIndex);
                }
            } else if (shopDepth == 0) {
                if (maleShop) {
                    starCursor--;
                    if (starCursor < 0) {
                        // Wraps to maxStarCursor, the last set reachable with the current starCount.
                        starCursor = maxStarCursor;
                    }
                    // Example: starCursor 1 with maleSets gives dressedStar 4.
                    dressedStar = maleSets[starCursor];
                    // Replaces the seqId-14 cursor item with a new one whose second init value is
                    // starCursor. Removing and re-adding moves it to the end of shopSprites.
                    for (int i = 0; i < shopSprites.size(); i++) {
                        Sprite spr = (Sprite) shopSprites.elementAt(i);
                        if (spr.seqId == 14) {
                            // The loop breaks right after removing, so the removal never throws
                            // off the index used by the loop.
                            shopSprites.removeElement(spr);
                            spr = new Sprite();
                            spr.init(new int[]{14,
                                        starCursor, 0, 150, 179
                                    });
                            shopSprites.addElement(spr);
                            break;
                        }
                    }
                } else {
                    starCursor--;
                    if (starCursor < 0) {
                        starCursor = maxStarCursor;
                    }
                    dressedStar = femaleSets[starCursor];
                    for (int i = 0; i < shopSprites.size(); i++) {
                        Sprite spr = (Sprite) shopSprites.elementAt(i);
                        if (spr.seqId == 16) {
                            shopSprites.removeElement(spr);
                            spr = new Sprite();
                            spr.init(new int[]{16,
                                        starCursor, 0, 152, 191
                                    });
                            shopSprites.addElement(spr);
                            break;
                        }
                    }
                }
                // The preview now shares the same sprite objects as the chosen star, so no
                // purchase is possible until a slot is replaced.
                for (int i = 0; i < 16; i++) {
                    activeSlots[i] = stars[dressedStar].children[i];
                }
            }
        } else if ((MainCanvas.pressedKeys & 0x2008) != 0L) {
            // Next key: the mirror of the previous branch, with wrap from the last page or set
            // back to 0.
            if (shopDepth == 2) {
                pageIndex++;
                System.out.println(pageIndex);
                // With pageCount 0 this resets pageIndex to 0 on every press.
                if (pageIndex > pageCount - 1) {
                    pageIndex = 0;
                }
                if (maleShop) {
                    previewMaleItem(pageIndex);
                } else {
                    previewFemaleItem(pageIndex);
                }
            } else if (shopDepth == 0) {
                // Same replacement of the cursor item as above, stepping forward with wrap after
                // maxStarCursor.
                if (maleShop) {
                    starCursor++;
                    if (starCursor > maxStarCursor) {
                        starCursor = 0;
                    }
                    dressedStar = maleSets[starCursor];
                    for (int i = 0; i < shopSprites.size(); i++) {
                        Sprite spr = (Sprite) shopSprites.elementAt(i);
                        if (spr.seqId == 14) {
                            shopSprites.removeElement(spr);
                            spr = new Sprite();
                            spr.init(new int[]{14,
                                        starCursor, 0, 150, 179
                                    });
                            shopSprites.addElement(spr);
                            break;
                        }
                    }
                } else {
                    starCursor++;
                    if (starCursor > maxStarCursor) {
                        starCursor = 0;
                    }
                    dressedStar = femaleSets[starCursor];
                    for (int i = 0; i < shopSprites.size(); i++) {
                        Sprite spr = (Sprite) shopSprites.elementAt(i);
                        if (spr.seqId == 16) {
                            shopSprites.removeElement(spr);
                            spr = new Sprite();
                            spr.init(new int[]{16,
                                        starCursor, 0, 152, 191
                                    });
                            shopSprites.addElement(spr);
                            break;
                        }
                    }
                }
                for (int i = 0; i < 16; i++) {
                    activeSlots[i] = stars[dressedStar].children[i];
                }
            }
        } else if ((MainCanvas.pressedKeys & 0x201) != 0L) {
            // Up in the menu: category at depth 0 or categoryRow at depth 1 is clamped at 0, without
            // wrap. Depth 2 ignores it.
            switch (shopDepth) {
                case 0:
                    category--;
                    if (category < 0) {
                        category = 0;
                    }
                    break;
                case 1:
                    categoryRow--;
                    if (categoryRow < 0) {
                        categoryRow = 0;
                    }
                    break;
                case 2:
                    break;
            }
        } else if ((MainCanvas.pressedKeys & 0x8002) != 0L) {
            switch (shopDepth) {
                case 0:
                    category++;
                    if (category > 4) {
                        category = 4;
                    }
                    break;
                case 1:
                    // Down in the menu: categoryRow gets a per-category cap so that the offset plus
                    // categoryRow stays inside that category's block of the cost tables.
                    categoryRow++;
                    switch (category) {
                        case 0:
                        case 3:
                            if (categoryRow > 2) {
                                categoryRow = 2;
                            }
                            break;
                        case 1:
                        case 4:
                            if (categoryRow > 3) {
                                categoryRow = 3;
                            }
                            break;
                        case 2:
                            if (categoryRow > 1) {
                                categoryRow = 1;
                            }
                            break;
                    }
                    break;
                case 2:
                    break;
            }
        }
        // Runs every call, whatever key was pressed, to place the seqId-42 menu sprites for the
        // current depth, category and row.
        for (int i = 0; i < shopSprites.size(); i++) {
            Sprite spr = (Sprite) shopSprites.elementAt(i);
            switch (spr.seqId) {
                case 42:
                    // startFrame picks the role: 1 is the category highlight, 6 slides sideways,
                    // and 9 is the row cursor.
                    switch (spr.startFrame) {
                        case 1:
                            switch (category) {
                                case 0:
                                    // posY steps 15 pixels per category (83, 98, 113, 128, 143),
                                    // and the animation is category + 1.
                                    spr.posY = 83;
                                    spr.setAnimation(1);
                                    break;
                                case 1:
                                    spr.posY = 98;
                                    spr.setAnimation(2);
                                    break;
                                case 2:
                                    spr.posY = 113;
                                    spr.setAnimation(3);
                                    break;
                                case 3:
                                    spr.posY = 128;
                                    spr.setAnimation(4);
                                    break;
                                case 4:
                                    spr.posY = 143;
                                    spr.setAnimation(5);
                                    break;
                            }
                            break;
                        case 6:
                            if (shopDepth == 2) {
                                // Slides 2 pixels per call toward x 29 at depth 2 and back toward
                                // x 3 otherwise. From 3 it takes 13 calls to reach 29.
                                if (spr.posX < 29) {
                                    spr.posX = (short) (spr.posX + 2);
                                }
                            } else {
                                if (spr.posX > 3) {
                                    spr.posX = (short) (spr.posX - 2);
                                }
                            }
                            break;
                        case 9:
                            // The cursor is placed at 74 + 15 × category + 15 × categoryRow. Example:
                            // category 2, row 1 gives y 119.
                            if (shopDepth == 1 || shopDepth == 2) {
                                switch (category) {
                                    case 0:
                                        spr.posX = 56;
                                        spr.posY = (short) (74 + categoryRow * 15);
                                        break;
                                    case 1:
                                        spr.posX = 56;
                                        spr.posY = (short) (89 + categoryRow * 15);
                                        break;
                                    case 2:
                                        spr.posX = 56;
                                        spr.posY = (short) (104 + categoryRow * 15);
                                        break;
                                    case 3:
                                        spr.posX = 56;
                                        spr.posY = (short) (119 + categoryRow * 15);
                                        break;
                                    case 4:
                                        spr.posX = 56;
                                        spr.posY = (short) (134 + categoryRow * 15);
                                        break;
                                }
                            }
                            // At depth 1 the cursor toggles visibility on each call, so it blinks.
                            // It is hidden at depth 0 and stays shown at depth 2.
                            if (shopDepth == 1) {
                                spr.enabled = !spr.enabled;
                            } else if (shopDepth == 0) {
                                spr.enabled = false;
                            } else if (shopDepth == 2) {
                                spr.enabled = true;
                            }
                            break;
                    }
            }
        }
    }
/*
 * Applies one clothing choice to the scene. The private previewFemaleItem method reads the category and
 * categoryRow fields together with a sub-choice argument. It builds a fresh Sprite for the picked item
 * and stores it at a fixed index of activeSlots, replacing whatever sprite was there. For category
 * 0 it also reads and rewrites the sprites in slots 14 and 15, so that those two slots are shown
 * or hidden together, and it mirrors some slot 15 changes into the children of the stars entry
 * chosen by the static dressedStar. After any choice, a final check on slot 6 hides slots 2 to 5.
 */


    // Puts the chosen item of the current category and type into its slot
    private void previewFemaleItem(int categorySubID) {
        // Starts at 0, so a rebuilt slot 15 sprite whose matching tests all fail is built with 0
        // as its second init value.
        int idx = 0;
        Sprite dress;

        // Category 0 covers slots 13, 14 and 15. Slots 14 and 15 depend on each other here, so the
        // order of steps inside each case matters: slot 15 is adjusted first, then slot 14 is
        // rebuilt using the adjusted slot 15.
        switch (category) {
            case 0:
                // categoryRow 0 places the chosen item in slot 14, with categorySubID 0 to 5 as the
                // second init value. Sub-choices 0 and 3 can leave the new slot 14 sprite hidden;
                // the others always show it.
                switch (categoryRow) {
                    case 0:
                        switch (categorySubID) {
                        case 0:
                            // When slot 15 holds seqId 9, 10 or 12, it is rebuilt with a second
                            // init value that depends on its seqId and current animation, and the
                            // old slot 14 sprite is hidden.
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                // Each test fires only when currentAnim differs from the target
                                // value. Example: seqId 10 with currentAnim 0 gives idx 1, so slot
                                // 15 becomes a sprite built from {10, 1, 0, 152, 191}. With seqId
                                // 10 and currentAnim already 1, idx stays 0.
                                if (activeSlots[15].seqId == 10 && activeSlots[15].currentAnim != 1) {
                                    idx = 1;
                                } else if (activeSlots[15].seqId == 9 && activeSlots[15].currentAnim != 2) {
                                    idx = 2;
                                } else if (activeSlots[15].seqId == 12 && activeSlots[15].currentAnim != 2) {
                                    idx = 2;
                                }

                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, idx, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                // Points the selected star's child 15 at the new slot 15
                                // sprite. Without this, the star would still reference the sprite
                                // that was just replaced.
                                stars[dressedStar].children[15] = activeSlots[15];
                                // Runs before slot 14 is overwritten at the end of this case, so
                                // it affects only the old slot 14 sprite object, not the one built
                                // below.
                                activeSlots[14].active = false;
                            }

                            // Built on every case 0 call, whether or not slot 15 was rebuilt. No
                            // itemPrice is assigned to the slot 14 sprites in this branch.
                            dress = new Sprite();
                            dress.init(new int[]{17, 0, 0, 152, 191});
                            dress.lastAnim = 11;
                            // Slot 14 is shown only when slot 15 does not hold seqId 9, 10 or 12.
                            // The test reads slot 15 after any rebuild above, and that rebuild
                            // kept the old seqId, so it agrees with the earlier test.
                            if (activeSlots[15].seqId != 9 && activeSlots[15].seqId != 10 && activeSlots[15].seqId != 12) {
                                dress.active = true;
                            } else {
                                dress.active = false;
                            }
                            activeSlots[14] = dress;
                            break;
                        case 1:
                            // Sub-choices 1, 2, 4 and 5 rebuild slot 15 with second value 0
                            // instead of a computed idx. They never hide slot 14, and the new slot
                            // 14 sprite is always active.
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, 0, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                stars[dressedStar].children[15] = activeSlots[15];
                            }

                            dress = new Sprite();
                            dress.init(new int[]{17, 1, 0, 152, 191});
                            dress.lastAnim = 11;
                            dress.active = true;
                            activeSlots[14] = dress;
                            break;
                        case 2:
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, 0, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                stars[dressedStar].children[15] = activeSlots[15];
                            }

                            dress = new Sprite();
                            dress.init(new int[]{17, 2, 0, 152, 191});
                            dress.lastAnim = 11;
                            dress.active = true;
                            activeSlots[14] = dress;
                            break;
                        case 3:
                            // Sub-choice 3 follows the sub-choice 0 pattern with other targets:
                            // seqId 10 maps to 2, seqId 9 to 1, and seqId 12 to 3, each only when
                            // currentAnim differs. Example: seqId 12 with currentAnim 3 leaves idx
                            // at 0, and slot 15 is rebuilt from {12, 0, 0, 152, 191}.
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                if (activeSlots[15].seqId == 10 && activeSlots[15].currentAnim != 2) {
                                    idx = 2;
                                } else if (activeSlots[15].seqId == 9 && activeSlots[15].currentAnim != 1) {
                                    idx = 1;
                                } else if (activeSlots[15].seqId == 12 && activeSlots[15].currentAnim != 3) {
                                    idx = 3;
                                }

                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, idx, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                stars[dressedStar].children[15] = activeSlots[15];
                                // As in sub-choice 0, this hides only the old slot 14 object,
                                // which is replaced a few steps later.
                                activeSlots[14].active = false;
                            }

                            dress = new Sprite();
                            dress.init(new int[]{17, 3, 0, 152, 191});
                            dress.lastAnim = 11;

                            // The same seqId test as above decides whether the new slot 14 sprite
                            // starts shown or hidden.
                            if (activeSlots[15].seqId != 9 && activeSlots[15].seqId != 10 && activeSlots[15].seqId != 12) {
                                dress.active = true;
                            } else {
                                dress.active = false;
                            }

                            activeSlots[14] = dress;
                            break;
                        case 4:
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, 0, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                stars[dressedStar].children[15] = activeSlots[15];
                            }

                            dress = new Sprite();
                            dress.init(new int[]{17, 4, 0, 152, 191});
                            dress.lastAnim = 11;
                            dress.active = true;
                            activeSlots[14] = dress;
                            break;
                        case 5:
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, 0, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                stars[dressedStar].children[15] = activeSlots[15];
                            }

                            dress = new Sprite();
                            dress.init(new int[]{17, 5, 0, 152, 191});
                            dress.lastAnim = 11;
                            dress.active = true;
                            activeSlots[14] = dress;
                            break;
                        }
                        break;
                    // categoryRow 1 writes only slot 13 and leaves slots 14 and 15 alone. Its three
                    // items differ in second init value and in itemPrice: 1400, 1300 and 1500.
                    case 1:
                        switch (categorySubID) {
                        case 0:
                            dress = new Sprite();
                            dress.init(new int[]{16, 6, 0, 152, 175});
                            dress.lastAnim = 12;
                            dress.active = true;
                            dress.itemPrice = 1400;
                            activeSlots[13] = dress;
                            break;
                        case 1:
                            dress = new Sprite();
                            dress.init(new int[]{16, 7, 0, 152, 175});
                            dress.lastAnim = 12;
                            dress.active = true;
                            dress.itemPrice = 1300;
                            activeSlots[13] = dress;
                            break;
                        case 2:
                            dress = new Sprite();
                            dress.init(new int[]{16, 8, 0, 152, 175});
                            dress.lastAnim = 12;
                            dress.active = true;
                            dress.itemPrice = 1500;
                            activeSlots[13] = dress;
                            break;
                        }
                        break;
                    // categoryRow 2 chooses the slot 15 sprite. Sub-choices 0, 1 and 6 (first values 9,
                    // 10 and 12) may hide slot 14 and take their second value from slot 14's
                    // current animation.
                    case 2:
                        // Re-shows slot 14 first, so that picking a slot 15 item that does not
                        // hide it brings slot 14 back. This needs slot 14 to hold a sprite. A
                        // negative currentAnim leaves the flag unchanged.
                        if (activeSlots[14].currentAnim >= 0) {
                            activeSlots[14].active = true;
                        }

                        switch (categorySubID) {
                        case 0:
                            dress = new Sprite();

                            // Example: slot 14 with currentAnim 3 gives idx 1 and hides slot 14,
                            // so slot 15 is built from {9, 1, 0, 152, 191}. For any currentAnim
                            // other than 0 or 3, idx stays 0 and slot 14 keeps the flag set above.
                            if (activeSlots[14].currentAnim == 0) {
                                idx = 2;
                                activeSlots[14].active = false;
                            } else if (activeSlots[14].currentAnim == 3) {
                                idx = 1;
                                activeSlots[14].active = false;
                            }

                            dress.init(new int[]{9, idx, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.itemPrice = 500;
                            // Only the categoryRow 0 branch copies slot 15 into the star's children; this
                            // assignment and the others in categoryRow 2 change activeSlots alone.
                            activeSlots[15] = dress;
                            break;
                        case 1:
                            dress = new Sprite();

                            // Same pattern as sub-choice 0, with the mapping reversed: currentAnim
                            // 0 gives 1 and currentAnim 3 gives 2.
                            if (activeSlots[14].currentAnim == 0) {
                                idx = 1;
                                activeSlots[14].active = false;
                            } else if (activeSlots[14].currentAnim == 3) {
                                idx = 2;
                                activeSlots[14].active = false;
                            }

                            dress.init(new int[]{10, idx, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.itemPrice = 660;
                            activeSlots[15] = dress;
                            break;
                        // Sub-choices 2 to 5 (first value 11) and 7 (first value 13) never hide
                        // slot 14, so it keeps the state set by the check at the start of categoryRow 2.
                        case 2:
                            dress = new Sprite();
                            dress.init(new int[]{11, 0, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.itemPrice = 760;
                            activeSlots[15] = dress;
                            break;
                        case 3:
                            dress = new Sprite();
                            dress.init(new int[]{11, 1, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.itemPrice = 530;
                            activeSlots[15] = dress;
                            break;
                        case 4:
                            dress = new Sprite();
                            dress.init(new int[]{11, 2, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.itemPrice = 300;
                            activeSlots[15] = dress;
                            break;
                        case 5:
                            dress = new Sprite();
                            dress.init(new int[]{11, 3, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.itemPrice = 360;
                            activeSlots[15] = dress;
                            break;
                        case 6:
                            dress = new Sprite();

                            // First value 12: currentAnim 0 gives 2 and currentAnim 3 gives 3.
                            // Both cases hide slot 14.
                            if (activeSlots[14].currentAnim == 0) {
                                idx = 2;
                                activeSlots[14].active = false;
                            } else if (activeSlots[14].currentAnim == 3) {
                                idx = 3;
                                activeSlots[14].active = false;
                            }

                            dress.init(new int[]{12, idx, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.itemPrice = 490;
                            activeSlots[15] = dress;
                            break;
                        case 7:
                            dress = new Sprite();
                            dress.init(new int[]{13, 0, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.itemPrice = 650;
                            activeSlots[15] = dress;
                        }
                    }

                break;
            // Category 1 maps categoryRow 0 to slot 0, categoryRow 1 to slot 4, categoryRow 2 to slot 5 and categoryRow 3
            // to slot 6, with lastAnim 21 to 24. Each sub-choice replaces only that one slot and
            // reads nothing back.
            case 1:
                switch (categoryRow) {
                case 0:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{40, 0, 0, 150, 245});
                        dress.lastAnim = 21;
                        dress.active = true;
                        dress.itemPrice = 980;
                        activeSlots[0] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{33, 0, 0, 150, 245});
                        dress.lastAnim = 21;
                        dress.active = true;
                        dress.itemPrice = 1200;
                        activeSlots[0] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{40, 1, 0, 150, 245});
                        dress.lastAnim = 21;
                        dress.active = true;
                        dress.itemPrice = 1600;
                        activeSlots[0] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{36, 0, 0, 150, 245});
                        dress.lastAnim = 21;
                        dress.active = true;
                        dress.itemPrice = 1550;
                        activeSlots[0] = dress;
                        break;
                    }
                    break;
                // Slot 4 is one of the slots the closing slot 6 check can hide, so a sprite placed
                // here can end the call inactive.
                case 1:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{39, 0, 0, 150, 245});
                        dress.lastAnim = 22;
                        dress.active = true;
                        dress.itemPrice = 890;
                        activeSlots[4] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{33, 1, 0, 150, 245});
                        dress.lastAnim = 22;
                        dress.active = true;
                        dress.itemPrice = 960;
                        activeSlots[4] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{32, 0, 0, 150, 245});
                        dress.lastAnim = 22;
                        dress.active = true;
                        dress.itemPrice = 1100;
                        activeSlots[4] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{32, 1, 0, 150, 245});
                        dress.lastAnim = 22;
                        dress.active = true;
                        dress.itemPrice = 1780;
                        activeSlots[4] = dress;
                        break;
                    }
                    break;
                // Slot 5 is also subject to the closing slot 6 check.
                case 2:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{36, 1, 0, 150, 245});
                        dress.lastAnim = 23;
                        dress.active = true;
                        dress.itemPrice = 2300;
                        activeSlots[5] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{32, 2, 0, 150, 245});
                        dress.lastAnim = 23;
                        dress.active = true;
                        dress.itemPrice = 2400;
                        activeSlots[5] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{32, 3, 0, 150, 245});
                        dress.lastAnim = 23;
                        dress.active = true;
                        dress.itemPrice = 2700;
                        activeSlots[5] = dress;
                        break;
                    }
                    break;
                // Slot 6 is the slot the closing check reads, so choices here decide whether slots
                // 2 to 5 are hidden at the end of this and later calls.
                case 3:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{40, 2, 0, 150, 245});
                        dress.lastAnim = 24;
                        dress.active = true;
                        // The itemPrice values in this branch, 4460 to 4720, are the largest set
                        // anywhere in this method.
                        dress.itemPrice = 4560;
                        activeSlots[6] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{39, 1, 0, 150, 245});
                        dress.lastAnim = 24;
                        dress.active = true;
                        dress.itemPrice = 4720;
                        activeSlots[6] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{33, 2, 0, 150, 245});
                        dress.lastAnim = 24;
                        dress.active = true;
                        dress.itemPrice = 4460;
                        activeSlots[6] = dress;
                        break;
                    }
                    break;
                }
                break;
            // Category 2 uses if/else on categoryRow instead of a switch. categoryRow 0 writes slot 11, categoryRow
            // 1 writes slot 12, and any other categoryRow writes nothing. Every item here has first init
            // value 8, with second values 3 to 9.
            case 2:
                if (categoryRow == 0) {
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{8, 3, 0, 150, 245});
                        dress.lastAnim = 31;
                        dress.active = true;
                        dress.itemPrice = 560;
                        activeSlots[11] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{8, 4, 0, 150, 245});
                        dress.lastAnim = 31;
                        dress.active = true;
                        dress.itemPrice = 820;
                        activeSlots[11] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{8, 5, 0, 150, 245});
                        dress.lastAnim = 31;
                        dress.active = true;
                        dress.itemPrice = 1100;
                        activeSlots[11] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{8, 6, 0, 150, 245});
                        dress.lastAnim = 31;
                        dress.active = true;
                        dress.itemPrice = 1200;
                        activeSlots[11] = dress;
                        break;
                    case 4:
                        dress = new Sprite();
                        dress.init(new int[]{8, 7, 0, 150, 245});
                        dress.lastAnim = 31;
                        dress.active = true;
                        dress.itemPrice = 600;
                        activeSlots[11] = dress;
                        break;
                    }
                } else if (categoryRow == 1) {
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{8, 8, 0, 150, 245});
                        dress.lastAnim = 32;
                        dress.active = true;
                        dress.itemPrice = 800;
                        activeSlots[12] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{8, 9, 0, 150, 245});
                        dress.lastAnim = 32;
                        dress.active = true;
                        dress.itemPrice = 900;
                        activeSlots[12] = dress;
                    }
                }
                break;
            // Category 3 maps categoryRow 0 to slot 2, categoryRow 1 to slot 3 and categoryRow 2 to slot 1. Slots 2
            // and 3 can be hidden again by the closing slot 6 check right after they are set.
            case 3:
                switch (categoryRow) {
                case 0:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{31, 0, 0, 150, 245});
                        dress.lastAnim = 41;
                        dress.active = true;
                        dress.itemPrice = 1200;
                        activeSlots[2] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{41, 0, 0, 150, 245});
                        dress.lastAnim = 41;
                        dress.active = true;
                        dress.itemPrice = 930;
                        activeSlots[2] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{38, 0, 0, 150, 245});
                        dress.lastAnim = 41;
                        dress.active = true;
                        dress.itemPrice = 1100;
                        activeSlots[2] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{34, 0, 0, 150, 245});
                        dress.lastAnim = 41;
                        dress.active = true;
                        dress.itemPrice = 990;
                        activeSlots[2] = dress;
                    }
                    break;
                case 1:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{35, 0, 0, 150, 245});
                        dress.lastAnim = 42;
                        dress.active = true;
                        dress.itemPrice = 1240;
                        activeSlots[3] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{40, 3, 0, 150, 245});
                        dress.lastAnim = 42;
                        dress.active = true;
                        dress.itemPrice = 1760;
                        activeSlots[3] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{39, 2, 0, 150, 245});
                        dress.lastAnim = 42;
                        dress.active = true;
                        dress.itemPrice = 1380;
                        activeSlots[3] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{33, 3, 0, 150, 245});
                        dress.lastAnim = 42;
                        dress.active = true;
                        dress.itemPrice = 1860;
                        activeSlots[3] = dress;
                    }
                    break;
                // Slot 1 is not among the slots the closing check hides, so its new sprite stays
                // active.
                case 2:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{37, 2, 0, 150, 245});
                        dress.lastAnim = 43;
                        dress.active = true;
                        dress.itemPrice = 1300;
                        activeSlots[1] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{37, 3, 0, 150, 245});
                        dress.lastAnim = 43;
                        dress.active = true;
                        dress.itemPrice = 1400;
                        activeSlots[1] = dress;
                        break;
                    }
                    break;
                }
                break;
            // Category 4 maps categoryRow 0 to slot 8, categoryRow 1 to slot 10 and categoryRow 2 to slot 9. Its
            // slot 8 items reuse first init value 8 with second values 0 to 2.
            case 4:
                switch (categoryRow) {
                case 0:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{8, 0, 0, 150, 245});
                        dress.lastAnim = 51;
                        dress.active = true;
                        dress.itemPrice = 800;
                        activeSlots[8] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{8, 1, 0, 150, 245});
                        dress.lastAnim = 51;
                        dress.active = true;
                        dress.itemPrice = 680;
                        activeSlots[8] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{8, 2, 0, 150, 245});
                        dress.lastAnim = 51;
                        dress.active = true;
                        dress.itemPrice = 780;
                        activeSlots[8] = dress;
                    }
                    break;
                case 1:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{4, 0, 0, 150, 245});
                        dress.lastAnim = 52;
                        dress.active = true;
                        dress.itemPrice = 900;
                        activeSlots[10] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        // Sub-choices 1 and 2 for slot 10 pass 261 as the last init value, where
                        // sub-choices 0 and 3 pass 245.
                        dress.init(new int[]{4, 1, 0, 150, 261});
                        dress.lastAnim = 52;
                        dress.active = true;
                        dress.itemPrice = 780;
                        activeSlots[10] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{4, 2, 0, 150, 261});
                        dress.lastAnim = 52;
                        dress.active = true;
                        dress.itemPrice = 880;
                        activeSlots[10] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{4, 3, 0, 150, 245});
                        dress.lastAnim = 52;
                        dress.active = true;
                        dress.itemPrice = 600;
                        activeSlots[10] = dress;
                    }
                    break;
                case 2:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        // The slot 9 items pass 240 as the last init value, unlike the 245 used by
                        // the other slots in this category.
                        dress.init(new int[]{37, 0, 0, 150, 240});
                        dress.lastAnim = 53;
                        dress.active = true;
                        dress.itemPrice = 500;
                        activeSlots[9] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{37, 1, 0, 150, 240});
                        dress.lastAnim = 53;
                        dress.active = true;
                        dress.itemPrice = 720;
                        activeSlots[9] = dress;
                    }
                }
        }

        // Runs after every call, whichever branch ran or if none matched. While slot 6 holds a
        // sprite with seqId above 0, slots 4, 5, 2 and 3 are hidden, including one placed by this
        // same call. Slot 6 must hold a sprite, and so must the star at dressedStar and
        // its child 6, since both are read here.
        if (activeSlots[6].seqId > 0) {
            System.out.println(stars[dressedStar].children[6].seqId);
            // Nothing in this method sets these slots active again. A later choice for one of them
            // creates a new active sprite, which this check hides again as long as slot 6
            // qualifies.
            activeSlots[4].active = false;
            activeSlots[5].active = false;
            activeSlots[2].active = false;
            activeSlots[3].active = false;
        }
    }
/*
 * Runs two timed training mini-games and a dialog that comes before one of them. Each is drawn
 * fresh on every call and reads MainCanvas.pressedKeys for input. drawFaceScreen draws its sliding
 * panel through drawTallPanel, then hands off by writing nextState and copying the chosen planIndex
 * into difficulty. drawFaceGame and drawDance load their images into static fields only when
 * missing and advance their own counters on each call. When a game finishes, it raises one stat of
 * stars[selectedStar] within statCaps, frees its images and resets selectedStar to 0. The panel
 * fields are shared by both dialog drawers and are put back to 107, 60, 0, 0 before the next
 * slide.
 */

    /**
     * Stays null until something assigns it.
     */
    private static Image
            backgroundImage, faceImage, faceItemImage, danceItemImage;
    private boolean started = false;
    /**
     * Current face-game target. It is used as an index into targetFrames and as the ring slot for
     * the hit effect, and a new one is picked after every hit.
     */
   /**
    * Drawn once per construction from MainCanvas.randomInRange with bounds 0 and 7. targetFrames has
    * eight entries, indices 0 to 7, each holding twice its index.
    */
    int faceTarget = MainCanvas.randomInRange(0, 7);
    int hits = 0;
    int musicHits = 0;

    /**
     * Draws the confirm dialog over a black screen and waits for a choice. It is called every
     * frame, so the panel keeps sliding open until drawTallPanel stops it; the options inside
     * come from drawPlanMenu.
     */
    private void drawFaceScreen(Graphics graphics) {
        // Forced to 40 on every call, overriding the 60 that the exit paths restore, so this
        // dialog always sits higher than the closed panel.
        panelY = 40;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        drawTallPanel(graphics);
        // The clip width works out to panelWidth, so the text is revealed as the panel widens,
        // starting 10 pixels inside the left edge.
        graphics.setClip(panelX + 10, panelY + 4, (panelX + panelWidth) - panelX, 147);
        graphics.setColor(0xffffff);
        graphics.drawString("是否进行表情训练", 120, 50, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("请选择方案：", 120, 70, Graphics.TOP | Graphics.HCENTER);
        drawPlanMenu(graphics);
        // Confirm keys leave for scene 34. They drop the frame image, restore the panel for its
        // next slide and carry the chosen planIndex over as difficulty.
        if ((MainCanvas.pressedKeys & 0x101010L) != 0L) {
            nextState = 34;
            overlayImage = null;
            System.gc();
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;

            difficulty = planIndex;
            activityOpen = false;
            return;
        }
        // Back key returns to scene 1, moves the player back to 212, 422 and clears planIndex so no
        // upgrade carries over.
        if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
            nextState = 1;
            overlayImage = null;
            System.gc();
            player.posX = 212;

            player.posY = 422;
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            planIndex = 0;
            activityOpen = false;
        }
    }

    /**
     * Draws the shorter three-row panel with 90 pixels of fill. Each call advances the same slide
     * as drawTallPanel by one step.
     */
    private void drawShortPanel(Graphics graphics) {
        try {
            // The frame image is reloaded on every call. A failed load is ignored and leaves
            // whatever overlayImage already held.
            overlayImage = Image.createImage("/res/dialog.png");
        } catch (Exception e) {
        }
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        // One slide step. Starting from panelX 107 with speed 6, the edge reaches 5 after 17 calls
        // with width 204. The 18th call clamps panelX to 0 at width 216 and the slide stops, so
        // the 220 cap is not reached at this speed.
        if (panelX > 0) {
            panelX -= slideSpeed;
            if (panelX < 0) panelX = 0;
            panelWidth += slideSpeed * 2;
            if (panelWidth > 220) panelWidth = 220;
        }
        graphics.setColor(29, 88, 109);
        // The fill width is 12 + panelWidth, since the panelX terms cancel.
        graphics.fillRect(panelX + 4, panelY + 4, panelX + 12 + panelWidth - panelX, 90);
        // Number of 7-pixel top and bottom edge tiles. At width 216 this is (216 + 7) / 7 = 31.
        edgeTileCount = (panelX + 12 + panelWidth - panelX - 5) / 7;
        for (int i = 0; i < edgeTileCount; i++) {
            MainCanvas.drawClippedSprite(graphics, overlayImage, panelX + 5 + i * 7, panelY, 5, 0, 7, 4);
            MainCanvas.drawClippedSprite(graphics, overlayImage, panelX + 5 + i * 7, (panelY + 34) + 29 + 29, 5, 34, 7, 5);
        }
        // The last top and bottom tiles are drawn flush against the right corner, covering any
        // part of the edge that the whole-tile count leaves short.
        MainCanvas.drawClippedSprite(graphics, overlayImage, ((panelX + 12) + panelWidth) - 7, panelY, 5, 0, 7, 4);
        MainCanvas.drawClippedSprite(graphics, overlayImage, ((panelX + 12) + panelWidth) - 7, (panelY + 34) + 29 + 29, 5, 34, 7, 5);
        // Corners and side strips are cut from fixed regions of dialog.png: the left column at x
        // 0, the right column at 12 and 13. Each side is built from 29-pixel pieces stacked below
        // a 5-pixel corner.
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, panelY, 0, 0, 5, 5);
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, panelY + 5, 0, 5, 4, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, (panelY + 5) + 29, 0, 5, 4, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, (panelY + 5) + 29 + 29, 0, 5, 4, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, ((panelY + 34) + 29) + 29, 0, 34, 5, 6);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, panelY + 5, 13, 5, 5, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, (panelY + 5) + 29, 13, 5, 5, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, (panelY + 5) + 29 + 29, 13, 5, 5, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 12) + panelWidth, ((panelY + 34) + 29) + 29, 12, 34, 6, 6);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 12) + panelWidth, panelY, 12, 0, 6, 5);
        // Edge markers appear only once the panel is nearly open, placed below the last row at
        // panelY + 85.
        if (panelX < 10) {
            Sprite leftEdge = new Sprite();
            leftEdge.init(new int[]{61, 0, 0, 20, panelY + 85});
            leftEdge.render(leftEdge.posX, leftEdge.posY);
            Sprite rightEdge = new Sprite();
            rightEdge.init(new int[]{61, 1, 0, 220, panelY + 85});
            rightEdge.render(rightEdge.posX, rightEdge.posY);
        }
    }

    /**
     * Draws the taller five-row panel with 147 pixels of fill, used by drawFaceScreen. The slide and
     * tiling work exactly as in drawShortPanel.
     */
    private void drawTallPanel(Graphics graphics) {
        try {
            overlayImage = Image.createImage("/res/dialog.png");
        } catch (Exception e) {
        }
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        if (panelX > 0) {
            panelX -= slideSpeed;
            if (panelX < 0) panelX = 0;
            panelWidth += slideSpeed * 2;
            if (panelWidth > 220) panelWidth = 220;
        }
        graphics.setColor(29, 88, 109);
        // The bottom edge sits at panelY + 34 + 4 × 29, which with panelY 40 puts it at y 190.
        graphics.fillRect(panelX + 4, panelY + 4, panelX + 12 + panelWidth - panelX, 147);
        edgeTileCount = (panelX + 12 + panelWidth - panelX - 5) / 7;
        for (int i = 0; i < edgeTileCount; i++) {
            MainCanvas.drawClippedSprite(graphics, overlayImage, panelX + 5 + i * 7, panelY, 5, 0, 7, 4);
            MainCanvas.drawClippedSprite(graphics, overlayImage, panelX + 5 + i * 7, ((panelY + 34) + 29 + 29 + 29) + 29, 5, 34, 7, 5);
        }
        MainCanvas.drawClippedSprite(graphics, overlayImage, ((panelX + 12) + panelWidth) - 7, panelY, 5, 0, 7, 4);
        MainCanvas.drawClippedSprite(graphics, overlayImage, ((panelX + 12) + panelWidth) - 7, ((panelY + 34) + 29 + 29 + 29) + 29, 5, 34, 7, 5);
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, panelY, 0, 0, 5, 5);
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, panelY + 5, 0, 5, 4, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, (panelY + 5) + 29, 0, 5, 4, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, ((panelY + 5) + 29) + 29, 0, 5, 4, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, (((panelY + 5) + 29) + 29) + 29, 0, 5, 4, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, ((((panelY + 5) + 29) + 29) + 29) + 29, 0, 5, 4, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, panelX, ((((panelY + 34) + 29) + 29) + 29) + 29, 0, 34, 5, 6);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, panelY + 5, 13, 5, 5, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, (panelY + 5) + 29, 13, 5, 5, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, ((panelY + 5) + 29) + 29, 13, 5, 5, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, (((panelY + 5) + 29) + 29) + 29, 13, 5, 5, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, ((((panelY + 5) + 29) + 29) + 29) + 29, 13, 5, 5, 29);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 12) + panelWidth, ((((panelY + 34) + 29) + 29) + 29) + 29, 12, 34, 6, 6);
        MainCanvas.drawClippedSprite(graphics, overlayImage, (panelX + 12) + panelWidth, panelY, 12, 0, 6, 5);
        // The threshold is 20 here rather than 10, so the markers at panelY + 150 appear two steps
        // earlier in the slide, at panelX 17 instead of 5.
        if (panelX < 20) {
            Sprite leftEdge = new Sprite();
            leftEdge.init(new int[]{61, 0, 0, 20, panelY + 150});
            leftEdge.render(leftEdge.posX, leftEdge.posY);
            Sprite rightEdge = new Sprite();
            rightEdge.init(new int[]{61, 1, 0, 215, panelY + 150});
            rightEdge.render(rightEdge.posX, rightEdge.posY);
        }
    }

    /**
     * Face-training timing game. A cursor cycles through 16 frames, and the player must press the
     * action key when cursorFrame equals targetFrames[faceTarget]. Ten hits finish the game and raise
     * the star's actingSkill.
     */
    private void drawFaceGame(Graphics graphics) {

        try {
            // Images load only when missing, so they survive between calls and are reloaded only
            // after an exit has nulled them. Any load failure is swallowed.
            if (faceImage == null) {
                faceImage = Image.createImage("/res/face.png");
            }
            if (faceItemImage == null) {
                faceItemImage = Image.createImage("/res/faceitem.png");
            }
            if (images[55] == null) {
                images[55] = Image.createImage("/res/55.png");
            }
            if (images[62] == null) {
                images[62] = Image.createImage("/res/62.png");
            }
        } catch (Exception e) {
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        // Background tiles: 8 by 11 tiles of 32 pixels cover 256 by 352, more than the screen. The
        // source tile is (col + row) mod 3, which gives diagonal stripes; for example, col 1 row 1
        // takes the tile at x 64.
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 11; row++) {
                MainCanvas.drawClippedSprite(graphics, faceImage, col * 32, row * 32, (col + row) % 3 * 32, 0, 32, 32);
            }
        }
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        graphics.setColor(0xffffff);
        graphics.drawString("帮助", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", 210, 315, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(7, 0, 76);
        graphics.fillArc(54, 90, 124, 140, 0, 360);
        // Eight target icons around the ring, each cut from its own 16-pixel column of
        // faceitem.png. The positions match the arc cases below, so the icon from x 32 drawn at
        // 111, 101 is target 0.
        MainCanvas.drawClippedSprite(graphics, faceItemImage, 111, 101, 32, 0, 16, 15);
        MainCanvas.drawClippedSprite(graphics, faceItemImage, 143, 117, 48, 0, 16, 15);
        MainCanvas.drawClippedSprite(graphics, faceItemImage, 160, 151, 64, 0, 16, 15);
        MainCanvas.drawClippedSprite(graphics, faceItemImage, 143, 186, 80, 0, 16, 15);
        MainCanvas.drawClippedSprite(graphics, faceItemImage, 111, 201, 96, 0, 15, 16);
        MainCanvas.drawClippedSprite(graphics, faceItemImage, 78, 185, 112, 0, 16, 15);
        MainCanvas.drawClippedSprite(graphics, faceItemImage, 61, 151, 0, 0, 16, 15);
        MainCanvas.drawClippedSprite(graphics, faceItemImage, 79, 118, 16, 0, 16, 15);
        Sprite title = new Sprite();
        title.init(new int[]{55, 0, 0, 226, 320});
        title.render(title.posX, title.posY);
        Sprite helpLabel = new Sprite();
        helpLabel.init(new int[]{55, 1, 1, 18, 36});
        helpLabel.render(helpLabel.posX, helpLabel.posY);
        // The hint icon in the top-left shows the current target. Its column is faceTarget + 2
        // wrapped to 0..7, so target 0 shows column 2 (the icon drawn at 111, 101) and target 6
        // wraps to column 0 (the icon at 61, 151).
        int frameCol = faceTarget + 2;
        if (frameCol > 7) {
            frameCol -= 8;
        }
        MainCanvas.drawClippedSprite(graphics, faceItemImage, 8, 10, frameCol * 16, 0, 16, 15);
        // One tick per hit, stacked 3 pixels apart upward from y 313.
        for (int stack = 0; stack < hits; stack++) {
            Sprite tickItem = new Sprite();
            tickItem.init(new int[]{55, 2, 0, 226, 313 - stack * 3});
            tickItem.render(tickItem.posX, tickItem.posY);
        }
        // The frame advances once every 5 - difficulty calls and wraps from 15 to 0 going forward,
        // or from 0 to 15 going back.
        if (forward) {
            if (++frameCounter == 5 - difficulty) {
                cursorFrame++;
                frameCounter = 0;
                if (cursorFrame > 15) {
                    cursorFrame = 0;
                }
            }
        } else if (++frameCounter == 5 - difficulty) {
            cursorFrame--;
            frameCounter = 0;
            if (cursorFrame < 0) {
                cursorFrame = 15;
            }
        }
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        if (cursorItem == null) {
            cursorItem = new Sprite();
            cursorItem.init(new int[]{62, 0, 0, 118, 160});
        }
        cursorItem.setAnimation(cursorFrame);
        cursorItem.render(cursorItem.posX, cursorItem.posY);
        // Action key pressed. Only a press on the matching frame counts; a press on any other
        // frame returns with no penalty.
        if ((MainCanvas.pressedKeys & 0x101000L) != 0L) {
            if (targetFrames[faceTarget] == cursorFrame) {
                graphics.setColor(255, 255, 0);
                graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                int step = 0;
                // Draws four yellow rings for steps 2, 4, 6 and 8. Each ring is 2 × step larger
                // than the 16 by 15 icon and centred on the target's icon position.
                while (++step < 10) {
                    if (step % 2 == 0) {
                        switch (faceTarget) {
                            case 0:
                                graphics.drawArc((81 - step) + 30, (51 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 1:
                                graphics.drawArc((113 - step) + 30, (67 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 2:
                                graphics.drawArc((130 - step) + 30, (101 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 3:
                                graphics.drawArc((113 - step) + 30, (136 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 4:
                                graphics.drawArc((81 - step) + 30, (151 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 5:
                                graphics.drawArc((48 - step) + 30, (135 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 6:
                                graphics.drawArc((31 - step) + 30, (101 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 7:
                                graphics.drawArc((49 - step) + 30, (69 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                        }
                    }
                }
                // A hit reverses the cursor and picks a new target before the finish check.
                forward = !forward;
                hits++;
                faceTarget = MainCanvas.randomInRange(0, 7);
                // On the tenth hit the game resets, leaves for scene 17 and releases its images.
                if (hits >= 10) {
                    if (noTrainingPassed) {
                        noTrainingPassed = false;
                    }
                    nextState = 17;
                    hits = 0;
                    frameCounter = 0;
                    cursorFrame = 0;
                    forward = true;
                    player.posX = 212;

                    player.posY = 422;
                    // images[62] and cursorItem are kept; only the tile image, the icon image and
                    // slot 55 are freed.
                    faceImage = null;
                    faceItemImage = null;
                    images[55] = null;
                    System.gc();
                    // The stat rises by planIndex + 1 only while it is below its own cap and the three
                    // stats together stay under the combined cap. The sum is taken before the
                    // increase.
                    if (stars[selectedStar].actingSkill < statCaps[selectedStar][0] && (stars[selectedStar].actingSkill + stars[selectedStar].singingSkill) + stars[selectedStar].figureSkill < statCaps[selectedStar][3]) {
                        statRaised = true;
                        stars[selectedStar].actingSkill += planIndex + 1;
                    } else {
                        statRaised = false;
                    }
                    // Clamps an increase larger than the remaining room to the cap: with cap 10,
                    // value 9 and planIndex 2 the result is 12, stored as 10.
                    if (stars[selectedStar].actingSkill > statCaps[selectedStar][0]) {
                        stars[selectedStar].actingSkill = statCaps[selectedStar][0];
                    }
                    selectedStar = 0;
                }
                return;
            }
            return;
        }
        // Back key abandons the game without any stat change and returns to scene 1.
        if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
            nextState = 1;
            hits = 0;
            frameCounter = 0;
            cursorFrame = 0;
            forward = true;
            player.posX = 212;

            player.posY = 422;
            faceImage = null;
            faceItemImage = null;
            images[55] = null;
            System.gc();
            return;
        }
        // Help key goes to scene 28 and leaves the counters and images untouched.
        if ((MainCanvas.pressedKeys & MainCanvas.KEY_LEFT_SOFT) != 0L) {
            nextState = 28;
        }
    }

    /**
     * Dance-training reaction game. One of four pads lights at random every 13 - difficulty calls.
     * Pressing the lit pad scores a point, pressing another pad costs two, and more than ten
     * points raise the star's figureSkill.
     */
    private void drawDance(Graphics graphics) {
        try {
            if (faceImage == null) {
                faceImage = Image.createImage("/res/face.png");
            }
            if (danceItemImage == null) {
                danceItemImage = Image.createImage("/res/danceitem.png");
            }
            if (images[55] == null) {
                images[55] = Image.createImage("/res/55.png");
            }
        } catch (Exception e) {
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 11; row++) {
                MainCanvas.drawClippedSprite(graphics, faceImage, col * 32, row * 32, (col + row) % 3 * 32, 0, 32, 32);
            }
        }
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        graphics.setColor(0xffffff);
        graphics.drawString("帮助", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", 210, 315, Graphics.BOTTOM | Graphics.RIGHT);
        Sprite title = new Sprite();
        title.init(new int[]{55, 0, 0, 226, 320});
        title.render(title.posX, title.posY);
        // Score ticks, one per point in danceHits, stacked like the face game's ticks.
        for (int i = 0; i < danceHits; i++) {
            Sprite item = new Sprite();
            item.init(new int[]{55, 2, 0, 226, 313 - i * 3});
            item.render(item.posX, item.posY);
        }
        // A 3 by 3 grid of 40-pixel tiles, with the four pads drawn on top: top, left, right and
        // bottom. The right pad mirrors the left pad's source region and the bottom pad flips the
        // top pad's.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                MainCanvas.drawClippedSprite(graphics, danceItemImage, col * 40 + 30 + 30, row * 40 + 40 + 50, 0, 60, 40, 40);
            }
        }
        MainCanvas.drawClippedSprite(graphics, danceItemImage, 105, 94, 0, 0, 30, 30);
        MainCanvas.drawClippedSprite(graphics, danceItemImage, 65, 135, 30, 0, 30, 30);
        MainCanvas.drawMirroredRegion(graphics, danceItemImage, 147, 135, 30, 0, 30, 30);
        MainCanvas.drawFlippedRegion(graphics, danceItemImage, 105, 175, 0, 0, 30, 30);
        // A pending press holds the random pick back one frame, so the press is compared with the
        // pad that was lit when it was made.
        if (++frameCounter >= 13 - difficulty && pendingAction == -1) {
            litPad = MainCanvas.randomInRange(0, 3);
            frameCounter = 0;
        }
        // The lit pad is drawn from the row 30 pixels lower in danceitem.png. An litPad of 4
        // matches no case and draws nothing.
        switch (litPad) {
            case 0:
                MainCanvas.drawClippedSprite(graphics, danceItemImage, 105, 94, 0, 30, 30, 30);
                break;
            case 1:
                MainCanvas.drawClippedSprite(graphics, danceItemImage, 65, 135, 30, 30, 30, 30);
                break;
            case 2:
                MainCanvas.drawMirroredRegion(graphics, danceItemImage, 147, 135, 30, 30, 30, 30);
                break;
            case 3:
                MainCanvas.drawFlippedRegion(graphics, danceItemImage, 105, 175, 0, 30, 30, 30);
                break;
        }
        // pendingAction holds the press from the previous call; a match scores a point and clears
        // the light.
        if (pendingAction == litPad) {
            pendingAction = -1;
            litPad = 4;
            danceHits++;
            // The eleventh point ends the game. It leaves for scene 17, puts the player at 300, 78
            // on animation 4 and frees the images.
            if (danceHits > 10) {
                if (noTrainingPassed) {
                    noTrainingPassed = false;
                }
                nextState = 17;
                player.posX = 300;
                player.posY = 78;
                player.frameIndex = 0;
                player.setAnimation(4);
                danceHits = 0;
                frameCounter = 0;
                faceImage = null;
                danceItemImage = null;
                images[55] = null;
                System.gc();
                // Same rule as the face game, but for figureSkill against cap [2], still bounded by
                // the combined cap [3].
                if (stars[selectedStar].figureSkill < statCaps[selectedStar][2] && (stars[selectedStar].actingSkill + stars[selectedStar].singingSkill) + stars[selectedStar].figureSkill < statCaps[selectedStar][3]) {
                    statRaised = true;
                    stars[selectedStar].figureSkill += planIndex + 1;
                } else {
                    statRaised = false;
                }
                if (stars[selectedStar].figureSkill > statCaps[selectedStar][2]) {
                    stars[selectedStar].figureSkill = statCaps[selectedStar][2];
                }
                selectedStar = 0;
                return;
            }
        } else if (pendingAction != -1 && pendingAction != litPad) {
            pendingAction = -1;
            litPad = 4;
            danceHits -= 2;
            if (danceHits < 0) {
                danceHits = 0;
            }
        }
        // The key masks map presses to pads: 1 left, 2 right, 0 top, 3 bottom. The pressed pad is
        // drawn in its pressed state at once but scored only on the next call, and only the first
        // matching branch counts when several keys are down.
        if ((MainCanvas.pressedKeys & 0x804L) != 0L) {
            pendingAction = 1;
            MainCanvas.drawClippedSprite(graphics, danceItemImage, 60, 130, 40, 60, 40, 40);
        } else if ((MainCanvas.pressedKeys & 0x2008L) != 0L) {
            pendingAction = 2;
            MainCanvas.drawClippedSprite(graphics, danceItemImage, 140, 130, 40, 60, 40, 40);
        } else if ((MainCanvas.pressedKeys & 0x201L) != 0L) {
            pendingAction = 0;
            MainCanvas.drawClippedSprite(graphics, danceItemImage, 100, 90, 40, 60, 40, 40);
        } else if ((MainCanvas.pressedKeys & 0x8002L) != 0L) {
            pendingAction = 3;
            MainCanvas.drawClippedSprite(graphics, danceItemImage, 100, 170, 40, 60, 40, 40);
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
            MainCanvas.playTrack(0);
            nextState = 1;
            selectedStar = 0;
            player.posX = 300;

            player.posY = 78;
            player.frameIndex = 0;
            player.setAnimation(4);
            danceHits = 0;
            frameCounter = 0;
            faceImage = null;
            danceItemImage = null;
            images[55] = null;
            System.gc();
            planIndex = 0;
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_LEFT_SOFT) != 0L) {
            nextState = 28;
        }
    }
/*
 * Runs one in-game scene: per-frame object behaviour, the pause menu, high-score insertion and the
 * status bar. updateSprites walks every sprite group in spriteLayers and picks behaviour from each
 * sprite's seqId, its startFrame and the global currentLevel (0 or 1). Sprites move and animate, and
 * touching the player raises static flags that other code reads: activityOpen/activityIndex,
 * archiveOpen, jobOfferOpen/chosenSlot, or replyScrolling/replyRow/replyLine. drawOptionsMenu both
 * draws the six-row pause menu and consumes MainCanvas.pressedKeys, so it has to run once per
 * frame while paused; it leaves the scene through nextState, drawing, quitChosen or
 * GameMenuScreen.screenState. insertScore ranks the current money in the eight-entry
 * GameMenuScreen table, and many fields are static, so they are shared by every instance.
 */

    /**
     * Six contact slots, chosen through chosenSlot: 0 and 1 belong to kind-49 sprites in state 0,
     * 2 and 3 to the kind-0 table sprite, and 4 and 5 to kind-49 sprites in state 1.
     */
    private boolean[] slotFree = {true, true, true, true, true, true};
    /**
     * Alternates the two outcomes of a slot contact: when a roll selects the slot branch this is
     * cleared, so the next contact goes to the action branch, which sets it again.
     */
    private boolean jobOfferAllowed = true;
    public byte cursor = 0;
    public byte blinkTick = 0;

    /**
     * Runs one logic step for every active sprite; the breaks inside the inner switches only leave
     * the seqId switch, so the loop always goes on to the next sprite, and at most one collision
     * branch fires per sprite per call.
     */
    private void updateSprites() {
        for (int group = 0; group < spriteLayers.length; group++) {
            int length = spriteLayers[group].length;
            for (int j = 0; j < length; j++) {
                Sprite sprite = spriteLayers[group][j];
                if (sprite.active) {
                    switch (sprite.seqId) {
                        case 0:
                            if (currentLevel == 0) {
                                // Kind-0 sprites in state 0 react to contact only; startFrame 4
                                // and 0 set activityIndex 4 and 2, startFrame 5 sets archiveOpen,
                                // and startFrame 8 is the table handled below.
                                if (sprite.startFrame == 4 && this.player.collidesWith(sprite)) {
                                    activityOpen = true;
                                    activityIndex = 4;
                                    break;
                                } else if (sprite.startFrame == 0 && this.player.collidesWith(sprite)) {
                                    activityOpen = true;
                                    activityIndex = 2;
                                    break;
                                } else if (sprite.startFrame == 5 && this.player.collidesWith(sprite)) {
                                    archiveOpen = true;
                                    break;
                                } else if (sprite.startFrame == 8 && this.player.collidesWith(sprite)) {
                                    System.out.println("table");
                                    // On the first table contact in stage 0, the dialog opens only
                                    // when starCount is exactly 1, but the stage always moves on
                                    // to 1.
                                    if (this.stage == 0) {
                                        if (starCount == 1) {
                                            dialogVisible = true;
                                        }
                                        this.stage++;
                                        break;
                                    } else if (this.stage != 0) {
                                        // Later contacts roll a random number; a roll of 0 or 1
                                        // while jobOfferAllowed is set claims a slot, and any other
                                        // case falls through to start an action.
                                        int roll = MainCanvas.randomInRange(0, 2);
                                        if ((roll == 1 || roll == 0) && this.jobOfferAllowed) {
                                            this.jobOfferAllowed = false;
                                            System.out.println("in");
                                            // The player's side of the table picks the slot, 2
                                            // when posX is over 80 and 3 otherwise; the slot is
                                            // claimed only if it is still free, its jobRows is
                                            // not -1 and no action is running.
                                            if (this.player.posX > 80) {
                                                if (this.slotFree[2] && this.jobRows[2] != -1 && !replyScrolling) {
                                                    System.out.println("left");
                                                    chosenSlot = 2;
                                                    jobOfferOpen = true;
                                                }
                                            } else if (this.slotFree[3] && this.jobRows[3] != -1 && !replyScrolling) {
                                                System.out.println("right");
                                                chosenSlot = 3;
                                                jobOfferOpen = true;
                                            }
                                            break;
                                        }
                                        // Starts action type 4. replyLine becomes 4 when the
                                        // side's slot is finished, a random value when the slot is
                                        // free, and keeps its previous value otherwise.
                                        if (!replyScrolling) {
                                            this.jobOfferAllowed = true;
                                            replyScrolling = true;
                                            replyRow = 4;
                                            if (this.player.posX > 80) {
                                                if (this.jobRows[2] == -1 && !this.slotFree[2]) {
                                                    replyLine = 4;
                                                }
                                                if (this.slotFree[2]) {
                                                    replyLine = (short) MainCanvas.randomInRange(0, 3);
                                                }
                                            } else {
                                                if (this.jobRows[3] == -1 && !this.slotFree[3]) {
                                                    replyLine = 4;
                                                }
                                                if (this.slotFree[3]) {
                                                    replyLine = (short) MainCanvas.randomInRange(0, 3);
                                                }
                                            }
                                            this.player.posY += 5;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (currentLevel == 0) {
                                // startFrame 16 animates on every step and loops back to frame 0
                                // after its last frame; touching it selects activityIndex 3, while
                                // startFrame 20 and 18 select 1 and 0 without animating.
                                if (sprite.startFrame == 16) {
                                    sprite.update();
                                    if (sprite.isLastFrame()) {
                                        sprite.setFrameIndex(0);
                                    }
                                    if (this.player.collidesWith(sprite)) {
                                        activityOpen = true;
                                        activityIndex = 3;
                                        break;
                                    }
                                } else if (sprite.startFrame == 20 && this.player.collidesWith(sprite)) {
                                    activityOpen = true;
                                    activityIndex = 1;
                                    break;
                                } else if (sprite.startFrame == 18 && this.player.collidesWith(sprite)) {
                                    activityOpen = true;
                                    activityIndex = 0;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            // startFrame 0, 1 and 7 share one state machine. In state 0 the sprite
                            // shows its startFrame animation, and contact sends animation 0 to
                            // state 1. State 1 plays animation 2 once, state 2 holds animation 1
                            // while the player stays on it, and state 3 resets to animation 0 and
                            // returns to state 0.
                            switch (sprite.startFrame) {
                                case 0:
                                case 1:
                                case 7:
                                    switch (sprite.state) {
                                        case 0:
                                            sprite.setAnimation(sprite.startFrame);
                                            if (this.player.collidesWith(sprite)) {
                                                if (sprite.currentAnim == 0) {
                                                    sprite.state = 1;
                                                }
                                                // Touching the animation-7 sprite either starts
                                                // action type 7 or, when the conditions fail, sends
                                                // it to state 4, which later switches the scene to
                                                // currentLevel 1.
                                                if (sprite.currentAnim == 7) {
                                                    // stars[0] is read only when stage is 4 or more,
                                                    // because the || short-circuits for earlier stages.
                                                    if (!this.bonusLocked && (this.stage < 4 || !this.stars[0].active) && starCount <= 1) {
                                                        if (!replyScrolling) {
                                                            replyScrolling = true;
                                                            replyRow = 7;
                                                            replyLine = (short) MainCanvas.randomInRange(0, 1);
                                                        }
                                                    } else {
                                                        sprite.state = 4;
                                                    }
                                                    break;
                                                }
                                            }
                                            break;
                                        case 1:
                                            sprite.setAnimation(2);
                                            if (sprite.isLastFrame()) {
                                                sprite.state = 2;
                                                break;
                                            }
                                            break;
                                        case 2:
                                            if (this.player.collidesWith(sprite)) {
                                                sprite.setAnimation(1);
                                                break;
                                            } else {
                                                sprite.state = 3;
                                                break;
                                            }
                                        case 3:
                                            sprite.setAnimation(0);
                                            // Releasing the sprite in stage 0 or 1 opens the
                                            // dialog, jumps to stage 2 and restarts frameTimer; in
                                            // stage 4 it opens the dialog only when the sprite's
                                            // posX is under 120.
                                            if (this.stage == 1 || this.stage == 0) {
                                                dialogVisible = true;
                                                this.stage = 2;
                                                this.frameTimer = 0;
                                            } else if (sprite.posX < 120 && this.stage == 4) {
                                                dialogVisible = true;
                                                this.stage = 4;
                                            }
                                            sprite.state = 0;
                                            break;
                                        case 4:
                                            // State 4 plays animation 8 to its end, then clears
                                            // replyScrolling, moves the global currentLevel to 1 and
                                            // requests nextState 5; state 5 then holds animation
                                            // 7.
                                            sprite.setAnimation(8);
                                            if (sprite.isLastFrame()) {
                                                sprite.state = 5;
                                                replyScrolling = false;
                                                currentLevel = 1;
                                                System.out.println(this.stage);
                                                this.nextState = 5;
                                                break;
                                            }
                                            break;
                                        case 5:
                                            sprite.setAnimation(7);
                                            break;
                                        default:
                                            break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        // Kind 44 is enabled and animated only while the player touches it; each
                        // time an animation ends, the next one starts, cycling 0 to 3. For
                        // example, animation 3 ends, currentAnim becomes 4, and it wraps to 0.
                        case 44:
                            if (this.player.collidesWith(sprite)) {
                                sprite.enabled = true;
                                sprite.update();
                                if (sprite.isLastFrame()) {
                                    sprite.currentAnim++;
                                    sprite.setFrameIndex(0);
                                }
                                if (sprite.currentAnim > 3) {
                                    sprite.currentAnim = 0;
                                }
                                break;
                            }
                            sprite.enabled = false;
                            break;
                        case 49:
                            if (currentLevel == 0) {
                                // Sprites with patrolRoute 2 patrol between x 20 and 200 at 3
                                // pixels a step, while all others are handed to wanderSprite once
                                // they pass the on-screen test.
                                if (sprite.patrolRoute != 2) {
                                    // off-screen sprites (other than kinds 9 and 23) are skipped entirely
                                    if (!sprite.active || (sprite.posX - TileMap.cameraX < -16 || sprite.posX - TileMap.cameraX > 256) && sprite.startFrame != 9 && sprite.startFrame != 23) {
                                        break;
                                    }
                                    wanderSprite(sprite);
                                } else {
                                    if (sprite.posX > 200) {
                                        sprite.stepX = -3;
                                        sprite.stepY = 0;
                                        sprite.walkDir = 2;
                                    }
                                    if (sprite.posX < 20) {
                                        sprite.stepX = 2;
                                        sprite.stepY = 0;
                                        sprite.walkDir = 3;
                                    }
                                    // walkDir picks the walking animation: 0 and 1 map to animations
                                    // 0 and 1, walkDir 2 (moving left) to animation 3, and walkDir 3
                                    // (moving right) to animation 2.
                                    switch (sprite.walkDir) {
                                        case 0:
                                            sprite.setAnimation(0);
                                            break;
                                        case 1:
                                            sprite.setAnimation(1);
                                            break;
                                        case 2:
                                            sprite.setAnimation(3);
                                            break;
                                        case 3:
                                            sprite.setAnimation(2);
                                            break;
                                    }
                                    sprite.move(sprite.stepX, sprite.stepY);
                                }
                                // Contact is handled only while no slot is pending and no action
                                // is running. Wandering sprites use slot 0 and patrolling ones
                                // slot 1, with action type 0 and a fixed replyLine of 3 for a
                                // finished slot.
                                if (this.player.collidesWith(sprite) && !jobOfferOpen && !replyScrolling) {
                                    int roll = MainCanvas.randomInRange(0, 2);
                                    if ((roll == 1 || roll == 0) && this.jobOfferAllowed) {
                                        this.jobOfferAllowed = false;
                                        if (sprite.patrolRoute != 2) {
                                            if (this.slotFree[0] && this.jobRows[0] != -1 && !replyScrolling) {
                                                chosenSlot = 0;
                                                jobOfferOpen = true;
                                            }
                                        } else if (this.slotFree[1] && this.jobRows[1] != -1 && !replyScrolling) {
                                            chosenSlot = 1;
                                            jobOfferOpen = true;
                                        }
                                        break;
                                    }
                                    if (!replyScrolling) {
                                        this.jobOfferAllowed = true;
                                        replyScrolling = true;
                                        replyRow = 0;
                                        if (sprite.patrolRoute != 2) {
                                            if (this.jobRows[0] == -1 && !this.slotFree[0]) {
                                                replyLine = 3;
                                            }
                                            if (this.slotFree[0]) {
                                                replyLine = (short) MainCanvas.randomInRange(0, 2);
                                                break;
                                            }
                                        } else {
                                            if (this.jobRows[1] == -1 && !this.slotFree[1]) {
                                                replyLine = 3;
                                            }
                                            if (this.slotFree[1]) {
                                                replyLine = (short) MainCanvas.randomInRange(0, 2);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if (currentLevel == 1) {
                                // In currentLevel 1, patrolRoute 1 patrols x 300 to 500 at 2 pixels a
                                // step and patrolRoute 2 patrols x 30 to 280 at 3; other values
                                // keep their current stepX/stepY velocity.
                                if (sprite.patrolRoute == 1) {
                                    if (sprite.posX > 500) {
                                        sprite.stepX = -2;
                                        sprite.stepY = 0;
                                        sprite.walkDir = 2;
                                    }
                                    if (sprite.posX < 300) {
                                        sprite.stepX = 2;
                                        sprite.stepY = 0;
                                        sprite.walkDir = 3;
                                    }
                                } else if (sprite.patrolRoute == 2) {
                                    if (sprite.posX > 280) {
                                        sprite.stepX = -3;
                                        sprite.stepY = 0;
                                        sprite.walkDir = 2;
                                    }
                                    if (sprite.posX < 30) {
                                        sprite.stepX = 3;
                                        sprite.stepY = 0;
                                        sprite.walkDir = 3;
                                    }
                                }
                                switch (sprite.walkDir) {
                                    case 0:
                                        sprite.setAnimation(0);
                                        break;
                                    case 1:
                                        sprite.setAnimation(1);
                                        break;
                                    case 2:
                                        sprite.setAnimation(3);
                                        break;
                                    case 3:
                                        sprite.setAnimation(2);
                                        break;
                                }
                                sprite.move(sprite.stepX, sprite.stepY);
                                // Same contact scheme as state 0, but patrolRoute 2 uses slot 4
                                // and the others slot 5, with action type 6 and a fixed
                                // replyLine of 4 for a finished slot.
                                if (this.player.collidesWith(sprite) && !jobOfferOpen && !replyScrolling) {
                                    int roll = MainCanvas.randomInRange(0, 2);
                                    if ((roll == 1 || roll == 0) && this.jobOfferAllowed) {
                                        this.jobOfferAllowed = false;
                                        if (sprite.patrolRoute != 2) {
                                            if (this.slotFree[5] && this.jobRows[5] != -1 && !replyScrolling) {
                                                chosenSlot = 5;
                                                jobOfferOpen = true;
                                            }
                                        } else if (this.slotFree[4] && this.jobRows[4] != -1 && !replyScrolling) {
                                            chosenSlot = 4;
                                            jobOfferOpen = true;
                                        }
                                        break;
                                    }
                                    if (!replyScrolling) {
                                        this.jobOfferAllowed = true;
                                        replyScrolling = true;
                                        replyRow = 6;
                                        if (sprite.patrolRoute != 2) {
                                            if (this.jobRows[5] == -1 && !this.slotFree[5]) {
                                                replyLine = 4;
                                            }
                                            if (this.slotFree[5]) {
                                                replyLine = (short) MainCanvas.randomInRange(0, 3);
                                                break;
                                            }
                                        } else {
                                            if (this.jobRows[4] == -1 && !this.slotFree[4]) {
                                                replyLine = 4;
                                            }
                                            if (this.slotFree[4]) {
                                                replyLine = (short) MainCanvas.randomInRange(0, 3);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 51:
                            if (currentLevel == 0) {
                                // In state 0, kind 51 patrols vertically between y 300 and 440. At
                                // each edge it rolls once per step, and a roll of 1 turns it
                                // around at 2 pixels a step (walkDir 1 up, walkDir 0 down); otherwise
                                // it stops and rolls again on the next step, so it waits a random
                                // number of steps.
                                if (sprite.posY > 440) {
                                    if (MainCanvas.randomInRange(0, 8) == 1) {
                                        sprite.stepY = -2;
                                        sprite.stepX = 0;
                                        sprite.walkDir = 1;
                                    } else {
                                        sprite.stepY = 0;
                                        sprite.stepX = 0;
                                        sprite.setAnimation(5);
                                    }
                                }
                                if (sprite.posY < 300) {
                                    if (MainCanvas.randomInRange(0, 8) == 1) {
                                        sprite.stepY = 2;
                                        sprite.stepX = 0;
                                        sprite.walkDir = 0;
                                    } else {
                                        sprite.stepY = 0;
                                        sprite.stepX = 0;
                                        sprite.setAnimation(4);
                                    }
                                }
                                // Touching it in state 0 starts action type 2 with a random
                                // replyLine.
                                if (this.player.collidesWith(sprite) && !replyScrolling) {
                                    replyScrolling = true;
                                    replyRow = 2;
                                    replyLine = (short) MainCanvas.randomInRange(0, 3);
                                }
                            } else if (currentLevel == 1) {
                                // In state 1 it patrols x 88 to 600, turning left at 4 and right
                                // at 3 pixels a step.
                                if (sprite.posX > 600) {
                                    sprite.stepX = -4;
                                    sprite.stepY = 0;
                                    sprite.walkDir = 2;
                                }
                                if (sprite.posX < 88) {
                                    sprite.stepX = 3;
                                    sprite.stepY = 0;
                                    sprite.walkDir = 3;
                                }
                                // This contact does not set replyScrolling, so it repeats on every
                                // step the player overlaps the sprite and overwrites replyRow
                                // and replyLine each time.
                                if (this.player.collidesWith(sprite)) {
                                    this.recruitOpen = true;
                                    this.recruitSprite = sprite;
                                    replyRow = 4;
                                    replyLine = 0;
                                }
                            }
                            // The animation is picked from walkDir after any turn above, and the
                            // sprite then moves by its stepX/stepY velocity, so a stopped sprite with
                            // zero velocity stays in place.
                            switch (sprite.walkDir) {
                                case 0:
                                    sprite.setAnimation(0);
                                    break;
                                case 1:
                                    sprite.setAnimation(1);
                                    break;
                                case 2:
                                    sprite.setAnimation(3);
                                    break;
                                case 3:
                                    sprite.setAnimation(2);
                                    break;
                            }
                            sprite.move(sprite.stepX, sprite.stepY);
                            break;
                        case 52:
                            // Kind 52 acts only in currentLevel 1: it patrols x 88 to 600 and, on
                            // contact, starts action type 3 when its posY is over 120. Otherwise
                            // it starts type 5, with replyLine 0 left of x 300 and 1 from
                            // there on.
                            if (currentLevel == 1) {
                                if (sprite.posX > 600) {
                                    sprite.stepX = -3;
                                    sprite.stepY = 0;
                                    sprite.walkDir = 2;
                                }
                                if (sprite.posX < 88) {
                                    sprite.stepX = 2;
                                    sprite.stepY = 0;
                                    sprite.walkDir = 3;
                                }
                                switch (sprite.walkDir) {
                                    case 0:
                                        sprite.setAnimation(0);
                                        break;
                                    case 1:
                                        sprite.setAnimation(1);
                                        break;
                                    case 2:
                                        sprite.setAnimation(3);
                                        break;
                                    case 3:
                                        sprite.setAnimation(2);
                                        break;
                                }
                                sprite.move(sprite.stepX, sprite.stepY);
                                if (this.player.collidesWith(sprite) && !replyScrolling) {
                                    if (sprite.posY > 120) {
                                        replyScrolling = true;
                                        replyRow = 3;
                                        replyLine = (short) MainCanvas.randomInRange(0, 4);
                                        break;
                                    } else if (sprite.posX < 300) {
                                        replyScrolling = true;
                                        replyRow = 5;
                                        replyLine = 0;
                                        break;
                                    } else {
                                        replyScrolling = true;
                                        replyRow = 5;
                                        replyLine = 1;
                                        break;
                                    }
                                }
                            }
                            break;
                        case 53:
                            // In state 0, kind 53 patrols horizontally between x 260 and 330 at 1
                            // pixel a step, turning or waiting at each edge on a random roll as
                            // kind 51 does, and contact starts action type 1.
                            if (currentLevel == 0) {
                                if (sprite.posX > 330) {
                                    if (MainCanvas.randomInRange(0, 8) == 1) {
                                        sprite.stepX = -1;
                                        sprite.stepY = 0;
                                        sprite.walkDir = 2;
                                    } else {
                                        sprite.stepX = 0;
                                        sprite.stepY = 0;
                                        sprite.setAnimation(4);
                                    }
                                }
                                if (sprite.posX < 260) {
                                    if (MainCanvas.randomInRange(0, 8) == 1) {
                                        sprite.stepX = 1;
                                        sprite.stepY = 0;
                                        sprite.walkDir = 3;
                                    } else {
                                        sprite.stepX = 0;
                                        sprite.stepY = 0;
                                        sprite.setAnimation(4);
                                    }
                                }
                                if (this.player.collidesWith(sprite) && !replyScrolling) {
                                    replyScrolling = true;
                                    replyRow = 1;
                                    replyLine = (short) MainCanvas.randomInRange(0, 3);
                                }
                            } else if (currentLevel == 1) {
                                // In state 1 it patrols and reports contact exactly as kind 51
                                // does, setting recruitOpen and recruitSprite without taking replyScrolling.
                                if (sprite.posX > 600) {
                                    sprite.stepX = -4;
                                    sprite.stepY = 0;
                                    sprite.walkDir = 2;
                                }
                                if (sprite.posX < 88) {
                                    sprite.stepX = 3;
                                    sprite.stepY = 0;
                                    sprite.walkDir = 3;
                                }
                                if (this.player.collidesWith(sprite)) {
                                    this.recruitOpen = true;
                                    this.recruitSprite = sprite;
                                    replyRow = 4;
                                    replyLine = 0;
                                }
                            }
                            switch (sprite.walkDir) {
                                case 0:
                                    sprite.setAnimation(0);
                                    break;
                                case 1:
                                    sprite.setAnimation(1);
                                    break;
                                case 2:
                                    sprite.setAnimation(3);
                                    break;
                                case 3:
                                    sprite.setAnimation(2);
                                    break;
                            }
                            sprite.move(sprite.stepX, sprite.stepY);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void movePlayer(int dx, int dy) {
        // Moves only the player sprite by the given offset.
        this.player.move(dx, dy);
    }

    /**
     * Draws the six-row pause menu and applies at most one key action per call. Down and up move
     * menuIndex, which wraps within 0 to 5; confirm runs the selected row, and back resumes the
     * same way row 0 does.
     */
    private void drawOptionsMenu(Graphics graphics) {
        this.panelY = 38;
        this.panelX = 63;
        this.panelWidth = 104;
        drawTallPanel(graphics);
        // Resets the clip to the full 240x320 screen so the menu text is not cut by a clip left
        // from earlier drawing.
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        short textX = 0;
        String label = "";
        // The rows are Continue, Save progress, Help, Sound, Return to menu and Exit game, drawn
        // at y = 45 + 18 * row, from 45 to 135. Each label is centred: for example, a 48-pixel
        // label gives (240 - 48) >> 1 = 96.
        for (int row = 0; row < 6; row++) {
           switch (row) {
        case 0 :
              label = "继续";
              textX = (short) ( (MainCanvas.SCREEN_WIDTH - graphics.getFont().stringWidth( label ) ) >> 1 );
              break;
        case 1 :
              label = "存储进度";
              textX = (short) ( (MainCanvas.SCREEN_WIDTH - graphics.getFont().stringWidth( label ) ) >> 1 );
              break;
        case 2 :
              label = "帮助";
              textX = (short) ( (MainCanvas.SCREEN_WIDTH - graphics.getFont().stringWidth( label ) ) >> 1 );
              break;
        case 3 :
              label = "音效 ";
              // The Sound row sits 10 pixels left of centre because its on/off word is appended
              // after the width is measured.
              textX = (short) ( ( (MainCanvas.SCREEN_WIDTH - graphics.getFont().stringWidth( label ) ) >> 1 ) - 10 );
              break;
        case 4 :
              label = "返回菜单";
              textX = (short) ( (MainCanvas.SCREEN_WIDTH - graphics.getFont().stringWidth( label ) ) >> 1 );
              break;
        case 5 :
              label = "退出游戏";
              textX = (short) ( (MainCanvas.SCREEN_WIDTH - graphics.getFont().stringWidth( label ) ) >> 1 );
              break;
           }
           if( row == 3 ) {
              if( GameMenuScreen.soundSetting > 0 ) {
                 label = new StringBuffer().append( label ).append( " 开" ).toString();
              } else {
                 label = new StringBuffer().append( label ).append( " 关" ).toString();
              }
           }
           if( row == this.menuIndex ) {
              graphics.setColor( 15790080 );
           } else {
              graphics.setColor( 16777215 );
           }
           graphics.drawString( label, textX, 45 + row * 18, 0 );
        } // for
        graphics.setColor( 16777215 );
        // The Select and Back hints reuse textX from the last row drawn (row 5), so they are
        // placed relative to the Exit game label.
        graphics.drawString( "选择", textX - 20, 168, 0 );
        graphics.drawString( "返回", textX + 60, 168, 0 );
        // key bits: down, up, confirm, back
        if( ( MainCanvas.pressedKeys & MainCanvas.KEY_DOWN ) != 0L || ( MainCanvas.pressedKeys & MainCanvas.KEY_8 ) != 0L ) {
           this.menuIndex++;
        } else if( ( MainCanvas.pressedKeys & MainCanvas.KEY_UP ) != 0L || ( MainCanvas.pressedKeys & MainCanvas.KEY_2 ) != 0L ) {
           this.menuIndex--;
        } else if( ( MainCanvas.pressedKeys & 1052688L ) != 0L ) {
           switch( this.menuIndex ) {
           case 0:
              // Continue restarts track 0, saves records, closes the menu and restores the resting
              // panel geometry.
              MainCanvas.playTrack( 0 );
              GameMenuScreen.saveRecords();
              this.paused = false;
              this.menuIndex = 0;
              this.panelX = 107;
              this.panelY = 60;
              this.panelWidth = 0;
              break;
           case 1:
              // Save progress stores the game and, when the write succeeded, sets savedNotice
              // before closing the menu.
              this.savedNotice = saveState();
              this.paused = false;
              this.menuIndex = 0;
              this.panelX = 107;
              this.panelY = 60;
              this.panelWidth = 0;
              break;
           case 2:
              GameMenuScreen.helpScroll = 0;
              // Wraps helpText into lines for the help screen. A line ends when the text from
              // lineStart through the current character reaches 210 pixels, at a newline, or at
              // the final character. The stored line stops before that character; a width break
              // starts the next line on it, while a newline is skipped.
              int lineStart = 0;
              GameMenuScreen.helpLines = new Vector( 30, 2 );
              for( int col = 0; col < GameMenuScreen.helpText.length(); col++ ) {
                 char charAt = GameMenuScreen.helpText.charAt( col );
                 if( graphics.getFont().stringWidth( GameMenuScreen.helpText.substring( lineStart, col + 1 ) ) >= 210 || col == GameMenuScreen.helpText.length() - 1 || charAt == 10 ) {
                    GameMenuScreen.helpLines.addElement( GameMenuScreen.helpText.substring( lineStart, col ) );
                    if( charAt == 10 ) {
                       lineStart = col + 1;
                    } else {
                       lineStart = col;
                    }
                 }
              }
              this.nextState = 8;
              break;
           case 3:
              // Sound toggles between 0 and 3, and the row label reflects the new value on the
              // next call.
              if( GameMenuScreen.soundSetting > 0 ) {
                 GameMenuScreen.soundSetting = 0;
              } else {
                 GameMenuScreen.soundSetting = 3;
              }
              break;
           case 4:
              // When justSaved is set, the run ends: music stops and the shared flags are
              // cleared. If the money earns a ranking slot, the scene moves to nextState 9;
              // otherwise records are saved and the menu screen (screenState 1) takes over.
              if( this.justSaved ) {
                 MainCanvas.stopTrack();
                 dialogVisible = false;
                 this.eventOpen = false;
                 replyScrolling = false;
                 archiveOpen = false;
                 jobOfferOpen = false;
                 System.gc();
                 if( insertScore() != -1 ) {
                    this.nextState = 9;
                 } else {
                    GameMenuScreen.saveRecords();
                    this.drawing = false;
                    GameMenuScreen.screenState = GameMenuScreen.stateNormal;
                 }
              } else {
                 // Without justSaved, the row only records the request and closes the menu.
                 this.returnRequested = true;
                 this.paused = false;
              }
              break;
           case 5:
              // Exit game with justSaved clears the shared flags, saves records and sets
              // quitChosen while stopping drawing; otherwise it only sets quitRequested and
              // closes the menu.
              if( this.justSaved ) {
                 MainCanvas.stopTrack();
                 dialogVisible = false;
                 this.eventOpen = false;
                 replyScrolling = false;
                 archiveOpen = false;
                 jobOfferOpen = false;
                 System.gc();
                 GameMenuScreen.saveRecords();
                 this.menuIndex = 0;
                 this.drawing = false;
                 this.quitChosen = true;
              } else {
                 this.quitRequested = true;
                 this.paused = false;
              }
              break;
           }
        } else if( ( MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT ) != 0L ) {
           MainCanvas.playTrack( 0 );
           GameMenuScreen.saveRecords();
           this.paused = false;
           this.menuIndex = 0;
           this.panelX = 107;
           this.panelY = 60;
           this.panelWidth = 0;
        }
        // The wrap runs after the key handling, so moving down from 5 shows 0 and moving up from 0
        // shows 5 in the same frame.
        if( this.menuIndex > 5 ) {
           this.menuIndex = 0;
        }
        if( this.menuIndex < 0 ) {
           this.menuIndex = 5;
        }
    }

    /**
     * Inserts the current money, truncated to int, into the eight-entry ranking and returns the
     * slot, also kept in rankSlot, or -1 when it does not rank. The scan stops at the first
     * score strictly lower than the value, so ties rank below older entries. For example, scores
     * 900, 500, 500, 100 and a value of 500 give slot 3.
     */
    public int insertScore() {
        int value = (int) money;
        int slot;
        for (slot = 0; slot < 8 && value <= GameMenuScreen.rankScores[slot]; slot++) {
        }
        if (slot < 8) {
            rankSlot = (byte) slot;
            // Shifts entries slot through 6 down by one place, working upward from the bottom so
            // nothing is overwritten before it is copied; the old entry 7 drops off.
            for (int k = 6; k >= slot; k--) {
                GameMenuScreen.rankNames[k + 1] = GameMenuScreen.rankNames[k];
                GameMenuScreen.rankDays[k + 1] = GameMenuScreen.rankDays[k];
                GameMenuScreen.rankAreas[k + 1] = GameMenuScreen.rankAreas[k];
                GameMenuScreen.rankScores[k + 1] = GameMenuScreen.rankScores[k];
            }
            GameMenuScreen.rankNames[slot] = new String(GameMenuScreen.rankNames[slot]);
            // The new entry's flag stores currentLevel + 1 and its days store dayCount; the name is
            // left as the one already at that slot, whose first three characters seed initials for
            // editing, so that name must be at least three characters long.
            GameMenuScreen.rankAreas[slot] = (byte) (currentLevel + 1);
            GameMenuScreen.rankScores[slot] = value;
            GameMenuScreen.rankDays[slot] = dayCount;
            this.cursor = 0;
            this.initials[0] = GameMenuScreen.rankNames[slot].charAt(0);
            this.initials[1] = GameMenuScreen.rankNames[slot].charAt(1);
            this.initials[2] = GameMenuScreen.rankNames[slot].charAt(2);
        } else {
            rankSlot = -1;
        }
        // blinkTick is reset on both paths, whether or not the money ranked.
        this.blinkTick = 0;
        return rankSlot;
    }

    /**
     * Draws the HUD: it first loads image 61 on demand, ignoring any load failure, then adds the
     * optional weatherKind layer. Finally it draws a black 16-pixel top strip with money at x 20
     * and dayCount at x 210, plus two icons taken from image 61.
     */
    private void drawStatusBar(final Graphics graphics) {
        try {
            if (GameScene.images[61] == null) {
                GameScene.images[61] = Image.createImage("/res/61.png");
            }
        } catch (Exception ex) {
        }

        switch (this.weatherKind) {
            case 0:
                drawSnow(graphics);
                break;

            case 1:
                drawRain(graphics);
                break;
        }

        // The clip is reset after the weatherKind drawing so the strip and numbers cover the full
        // width.
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 16);
        drawNumber(20, 2, GameScene.money, graphics);
        drawNumber(210, 2, GameScene.dayCount, graphics);

        // Both icons are built from a fresh Sprite on each call and rendered at the position their
        // init data gives.
        final Sprite leftIcon = new Sprite();
        leftIcon.init(new int[]{61, 3, 0, 10, 12});
        leftIcon.render(leftIcon.posX, leftIcon.posY);

        final Sprite rightIcon = new Sprite();
        rightIcon.init(new int[]{61, 2, 0, 195, 12});
        rightIcon.render(rightIcon.posX, rightIcon.posY);
    }

    /**
     * Clears the whole 240x320 screen to black, then draws the tile map over it.
     */
    private void drawMap(final Graphics graphics) {
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        TileMap.draw(graphics);
    }
/*
 * Runs part of a top-down scene. The player sprite moves one axis-aligned step per frame, is
 * checked against a tile layer and the nearby sprites, and the view then follows it. Other sprites wander
 * along fixed lanes. previewMaleItem fills slots of activeSlots with item sprites chosen by
 * category, categoryRow and an option index. Three full-screen panels read keys, then write nextState,
 * copy the planIndex field into difficulty and reset the panel geometry. updateHero depends on order:
 * it reads keys, then calls stopAtWall and stopAtSprites, and only then moves the player, so a blocked
 * axis is already zeroed when the player moves.
 */


    private static final byte spriteSize = 24;

    /**
     * Builds a new sprite for option styleIndex and puts it into the
     * slot that the current category and categoryRow own, replacing what was there. Each new sprite
     * gets its own init values, a lastAnim tag and usually a itemPrice. Category 0 also keeps slots
     * 14 and 15 consistent with each other. After the switch, one shared check may hide slot 4. An
     * option with no case leaves the slots unchanged, but the final check still runs.
     */
    private void previewMaleItem(int styleIndex) {
        switch(category) {
        case 0:
            switch(categoryRow) {
            case 0:
                switch (styleIndex) {
                case 0:
                    // Option 0 pairs with 4. When slot 15 holds seqId 6 but its currentAnim is not
                    // the paired value, slot 15 is rebuilt with the same seqId and the paired
                    // value in second place. Across options the pairs are 0→4, 1→3, 2→2, 3→0 and
                    // 4→1.
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim != 4) {
                        Sprite itemSprite1 = new Sprite();
                        itemSprite1.init(new int[] { activeSlots[15].seqId, 4, 0, 150, 179 });
                        itemSprite1.active = true;
                        activeSlots[15] = itemSprite1;
                        // The rebuilt sprite is also written into the current star, so the star
                        // and slot 15 stay the same object.
                        stars[dressedStar].children[15] = activeSlots[15];
                        activeSlots[14].active = false;
                    }

                    // Slot 14 is always replaced by a sequence-15 sprite whose second init value
                    // is the option index; for example, option 3 gives {15, 3, 0, 150, 179}.
                    Sprite itemSprite = new Sprite();
                    itemSprite.init(new int[] { 15, 0, 0, 150, 179 });
                    // lastAnim follows 10×(category+1)+(categoryRow+1) throughout this method. Here
                    // that is 11. Step 2 uses 13, category 1 uses 22 and 23, and category 4 step 3
                    // reaches 54.
                    itemSprite.lastAnim = 11;
                    // The new slot-14 sprite starts hidden only when slot 15 is seqId 6 and
                    // already shows the paired value; otherwise it starts visible.
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim == 4) {
                        itemSprite.active = false;
                    } else {
                        itemSprite.active = true;
                    }
                    activeSlots[14] = itemSprite;
                    break;

                case 1:
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim != 3) {
                        Sprite itemSprite3 = new Sprite();
                        itemSprite3.init(new int[] { activeSlots[15].seqId, 3, 0, 150, 179 });
                        itemSprite3.active = true;
                        activeSlots[15] = itemSprite3;
                        stars[dressedStar].children[15] = activeSlots[15];
                        activeSlots[14].active = false;
                    }

                    Sprite itemSprite2 = new Sprite();
                    itemSprite2.init(new int[] { 15, 1, 0, 150, 179 });
                    itemSprite2.lastAnim = 11;
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim == 3) {
                        itemSprite2.active = false;
                    } else {
                        itemSprite2.active = true;
                    }
                    activeSlots[14] = itemSprite2;
                    break;

                case 2:
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim != 2) {
                        Sprite itemSprite5 = new Sprite();
                        itemSprite5.init(new int[] { activeSlots[15].seqId, 2, 0, 150, 179 });
                        itemSprite5.active = true;
                        activeSlots[15] = itemSprite5;
                        stars[dressedStar].children[15] = activeSlots[15];
                        activeSlots[14].active = false;
                    }

                    Sprite itemSprite4 = new Sprite();
                    itemSprite4.init(new int[] { 15, 2, 0, 150, 179 });
                    itemSprite4.lastAnim = 11;
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim == 2) {
                        itemSprite4.active = false;
                    } else {
                        itemSprite4.active = true;
                    }
                    activeSlots[14] = itemSprite4;
                    break;

                case 3:
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim != 0) {
                        Sprite itemSprite7 = new Sprite();
                        itemSprite7.init(new int[] { activeSlots[15].seqId, 0, 0, 150, 179 });
                        itemSprite7.active = true;
                        activeSlots[15] = itemSprite7;
                        stars[dressedStar].children[15] = activeSlots[15];
                        activeSlots[14].active = false;
                    }

                    Sprite itemSprite6 = new Sprite();
                    itemSprite6.init(new int[] { 15, 3, 0, 150, 179 });
                    itemSprite6.lastAnim = 11;
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim == 0) {
                        itemSprite6.active = false;
                    } else {
                        itemSprite6.active = true;
                    }
                    activeSlots[14] = itemSprite6;
                    break;

                case 4:
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim != 1) {
                        Sprite itemSprite9 = new Sprite();
                        itemSprite9.init(new int[] { activeSlots[15].seqId, 1, 0, 150, 179 });
                        itemSprite9.active = true;
                        activeSlots[15] = itemSprite9;
                        stars[dressedStar].children[15] = activeSlots[15];
                        activeSlots[14].active = false;
                    }

                    Sprite itemSprite8 = new Sprite();
                    itemSprite8.init(new int[] { 15, 4, 0, 150, 179 });
                    itemSprite8.lastAnim = 11;
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim == 1) {
                        itemSprite8.active = false;
                    } else {
                        itemSprite8.active = true;
                    }
                    activeSlots[14] = itemSprite8;
                    break;
                }
                break;

            case 2:
                // pairedAnim stays 0 unless option 2 below sets it.
                int pairedAnim = 0;
                switch (styleIndex) {
                case 0:
                    // Option 0 replaces slot 15 with a sequence-5 sprite at itemPrice 680 and shows
                    // slot 14 again.
                    Sprite effectSprite1 = new Sprite();
                    effectSprite1.init(new int[] { 5, 0, 0, 150, 179 });
                    effectSprite1.lastAnim = 13;
                    effectSprite1.active = true;
                    effectSprite1.itemPrice = 680;
                    activeSlots[15] = effectSprite1;
                    activeSlots[14].active = true;
                    break;

                case 1:
                    int effectDir;
                    // Only a slot-14 currentAnim of 3 makes the effect use 3 and hides slot 14;
                    // any other value gives 1 and leaves slot 14 shown.
                    if (activeSlots[14].currentAnim == 3) {
                        effectDir = 3;
                        activeSlots[14].active = false;
                    } else {
                        effectDir = 1;
                        activeSlots[14].active = true;
                    }

                    Sprite effectSprite2 = new Sprite();
                    effectSprite2.init(new int[] { 5, effectDir, 0, 150, 179 });
                    effectSprite2.lastAnim = 13;
                    effectSprite2.active = true;
                    effectSprite2.itemPrice = 680;
                    activeSlots[15] = effectSprite2;
                    break;

                case 2:
                    // Converts slot 14's currentAnim with the same pairing that categoryRow 0 uses
                    // (0→4, 1→3, 2→2, 3→0, 4→1). For example, currentAnim 1 gives pairedAnim 3. A
                    // value outside 0..4 leaves pairedAnim at 0.
                    if (activeSlots[14].currentAnim == 0) {
                        pairedAnim = 4;
                    } else if (activeSlots[14].currentAnim == 1) {
                        pairedAnim = 3;
                    } else if (activeSlots[14].currentAnim == 2) {
                        pairedAnim = 2;
                    } else if (activeSlots[14].currentAnim == 3) {
                        pairedAnim = 0;
                    } else if (activeSlots[14].currentAnim == 4) {
                        pairedAnim = 1;
                    }

                    // Slot 14 is hidden, and slot 15 becomes a sequence-6 sprite at itemPrice 520,
                    // below the 680 used by options 0 and 1.
                    activeSlots[14].active = false;
                    Sprite effectSprite3 = new Sprite();
                    effectSprite3.init(new int[] { 6, pairedAnim, 0, 150, 179 });
                    effectSprite3.lastAnim = 13;
                    effectSprite3.active = true;
                    effectSprite3.itemPrice = 520;
                    activeSlots[15] = effectSprite3;
                    break;
                }
                break;
            }
            break;

        case 1:
            switch(categoryRow) {
            case 1:
                // Step 1 fills slot 4 at y 245. Each option has its own init values and itemPrice,
                // from 880 for option 0 up to 2000 for option 6.
                switch (styleIndex) {
                case 0:
                    Sprite sprite1 = new Sprite();
                    sprite1.init(new int[] { 18, 1, 0, 150, 245 });
                    sprite1.lastAnim = 22;
                    sprite1.active = true;
                    sprite1.itemPrice = 880;
                    activeSlots[4] = sprite1;
                    break;

                case 1:
                    Sprite sprite2 = new Sprite();
                    sprite2.init(new int[] { 19, 0, 0, 150, 245 });
                    sprite2.lastAnim = 22;
                    sprite2.active = true;
                    sprite2.itemPrice = 1050;
                    activeSlots[4] = sprite2;
                    break;

                case 2:
                    Sprite sprite3 = new Sprite();
                    sprite3.init(new int[] { 19, 1, 0, 150, 245 });
                    sprite3.lastAnim = 22;
                    sprite3.active = true;
                    sprite3.itemPrice = 1300;
                    activeSlots[4] = sprite3;
                    break;

                case 3:
                    Sprite sprite4 = new Sprite();
                    sprite4.init(new int[] { 20, 0, 0, 150, 245 });
                    sprite4.lastAnim = 22;
                    sprite4.active = true;
                    sprite4.itemPrice = 1700;
                    activeSlots[4] = sprite4;
                    break;

                case 4:
                    Sprite sprite5 = new Sprite();
                    sprite5.init(new int[] { 21, 0, 0, 150, 245 });
                    sprite5.lastAnim = 22;
                    sprite5.active = true;
                    sprite5.itemPrice = 1250;
                    activeSlots[4] = sprite5;
                    break;

                case 5:
                    Sprite sprite6 = new Sprite();
                    // Options 5 and 6 shift x to 145 and 148 instead of the 150 used by the
                    // others.
                    sprite6.init(new int[] { 22, 0, 0, 145, 245 });
                    sprite6.lastAnim = 22;
                    sprite6.active = true;
                    sprite6.itemPrice = 1850;
                    activeSlots[4] = sprite6;
                    break;

                case 6:
                    Sprite sprite7 = new Sprite();
                    sprite7.init(new int[] { 29, 1, 0, 148, 245 });
                    sprite7.lastAnim = 22;
                    sprite7.active = true;
                    sprite7.itemPrice = 2000;
                    activeSlots[4] = sprite7;
                    break;
                }
                break;

            case 2:
                // Step 2 fills slot 5 at y 246. That is the slot the final check reads, so
                // choosing here can hide slot 4 once slot 5's seqId reads positive.
                switch (styleIndex) {
                case 0:
                    Sprite sprite8 = new Sprite();
                    sprite8.init(new int[] { 18, 0, 0, 150, 246 });
                    sprite8.lastAnim = 23;
                    sprite8.active = true;
                    sprite8.itemPrice = 2200;
                    activeSlots[5] = sprite8;
                    break;

                case 1:
                    Sprite sprite9 = new Sprite();
                    sprite9.init(new int[] { 19, 2, 0, 150, 246 });
                    sprite9.lastAnim = 23;
                    sprite9.active = true;
                    sprite9.itemPrice = 2360;
                    activeSlots[5] = sprite9;
                    break;

                case 2:
                    Sprite sprite10 = new Sprite();
                    sprite10.init(new int[] { 20, 1, 0, 150, 246 });
                    sprite10.lastAnim = 23;
                    sprite10.active = true;
                    sprite10.itemPrice = 2850;
                    activeSlots[5] = sprite10;
                    break;

                case 3:
                    Sprite sprite11 = new Sprite();
                    sprite11.init(new int[] { 25, 0, 0, 150, 246 });
                    sprite11.lastAnim = 23;
                    sprite11.active = true;
                    sprite11.itemPrice = 3200;
                    activeSlots[5] = sprite11;
                    break;

                case 4:
                    Sprite sprite12 = new Sprite();
                    sprite12.init(new int[] { 28, 0, 0, 150, 246 });
                    sprite12.lastAnim = 23;
                    sprite12.active = true;
                    sprite12.itemPrice = 3100;
                    activeSlots[5] = sprite12;
                    break;
                }
                break;
            }
            break;

        case 2:
            switch(categoryRow) {
            case 0:
                // Category 2 uses sequence 7 throughout: second values 3–5 go into slot 11 on step
                // 0, and 6–8 go into slot 12 on step 1.
                switch (styleIndex) {
                case 0:
                    Sprite sprite1 = new Sprite();
                    sprite1.init(new int[] { 7, 3, 0, 150, 245 });
                    sprite1.lastAnim = 31;
                    sprite1.active = true;
                    sprite1.itemPrice = 950;
                    activeSlots[11] = sprite1;
                    break;

                case 1:
                    Sprite sprite2 = new Sprite();
                    sprite2.init(new int[] { 7, 4, 0, 150, 245 });
                    sprite2.lastAnim = 31;
                    sprite2.active = true;
                    sprite2.itemPrice = 1100;
                    activeSlots[11] = sprite2;
                    break;

                case 2:
                    Sprite sprite3 = new Sprite();
                    sprite3.init(new int[] { 7, 5, 0, 150, 245 });
                    sprite3.lastAnim = 31;
                    sprite3.active = true;
                    sprite3.itemPrice = 1450;
                    activeSlots[11] = sprite3;
                    break;
                }
                break;

            case 1:
                switch (styleIndex) {
                case 0:
                    Sprite sprite4 = new Sprite();
                    sprite4.init(new int[] { 7, 6, 0, 150, 245 });
                    sprite4.lastAnim = 32;
                    sprite4.active = true;
                    sprite4.itemPrice = 800;
                    activeSlots[12] = sprite4;
                    break;

                case 1:
                    Sprite sprite5 = new Sprite();
                    sprite5.init(new int[] { 7, 7, 0, 150, 245 });
                    sprite5.lastAnim = 32;
                    sprite5.active = true;
                    sprite5.itemPrice = 650;
                    activeSlots[12] = sprite5;
                    break;

                case 2:
                    Sprite sprite6 = new Sprite();
                    sprite6.init(new int[] { 7, 8, 0, 150, 245 });
                    sprite6.lastAnim = 32;
                    sprite6.active = true;
                    sprite6.itemPrice = 730;
                    activeSlots[12] = sprite6;
                    break;
                }
                break;
            }
            break;

        case 3:
            switch(categoryRow) {
            case 0:
                // Category 3 has only step 0, which places one of four sequences into slot 2 at y
                // 247.
                switch (styleIndex) {
                case 0:
                    Sprite sprite1 = new Sprite();
                    sprite1.init(new int[] { 23, 0, 0, 150, 247 });
                    sprite1.lastAnim = 41;
                    sprite1.active = true;
                    sprite1.itemPrice = 870;
                    activeSlots[2] = sprite1;
                    break;

                case 1:
                    Sprite sprite2 = new Sprite();
                    sprite2.init(new int[] { 26, 0, 0, 150, 247 });
                    sprite2.lastAnim = 41;
                    sprite2.active = true;
                    sprite2.itemPrice = 1050;
                    activeSlots[2] = sprite2;
                    break;

                case 2:
                    Sprite sprite3 = new Sprite();
                    sprite3.init(new int[] { 27, 0, 0, 150, 247 });
                    sprite3.lastAnim = 41;
                    sprite3.active = true;
                    sprite3.itemPrice = 1180;
                    activeSlots[2] = sprite3;
                    break;

                case 3:
                    Sprite sprite4 = new Sprite();
                    sprite4.init(new int[] { 30, 0, 0, 150, 247 });
                    sprite4.lastAnim = 41;
                    sprite4.active = true;
                    sprite4.itemPrice = 1090;
                    activeSlots[2] = sprite4;
                    break;
                }
                break;
            }
            break;

        case 4:
            switch(categoryRow) {
            case 0:
                // Step 0 takes second values 0–2 of sequence 7 for slot 8, the range just below
                // those category 2 uses.
                switch (styleIndex) {
                case 0:
                    Sprite sprite1 = new Sprite();
                    sprite1.init(new int[] { 7, 0, 0, 150, 245 });
                    sprite1.lastAnim = 51;
                    sprite1.active = true;
                    sprite1.itemPrice = 550;
                    activeSlots[8] = sprite1;
                    break;

                case 1:
                    Sprite sprite2 = new Sprite();
                    sprite2.init(new int[] { 7, 1, 0, 150, 245 });
                    sprite2.lastAnim = 51;
                    sprite2.active = true;
                    sprite2.itemPrice = 660;
                    activeSlots[8] = sprite2;
                    break;

                case 2:
                    Sprite sprite3 = new Sprite();
                    sprite3.init(new int[] { 7, 2, 0, 150, 245 });
                    sprite3.lastAnim = 51;
                    sprite3.active = true;
                    sprite3.itemPrice = 780;
                    activeSlots[8] = sprite3;
                    break;
                }
                break;

            case 2:
                // Steps 2 and 3 both use sequence 24. Values 0–1 go to slot 9 at (150, 240), and
                // values 2–4 go to slot 7 at (147, 235).
                switch (styleIndex) {
                case 0:
                    Sprite sprite4 = new Sprite();
                    sprite4.init(new int[] { 24, 0, 0, 150, 240 });
                    sprite4.lastAnim = 53;
                    sprite4.active = true;
                    sprite4.itemPrice = 450;
                    activeSlots[9] = sprite4;
                    break;

                case 1:
                    Sprite sprite5 = new Sprite();
                    sprite5.init(new int[] { 24, 1, 0, 150, 240 });
                    sprite5.lastAnim = 53;
                    sprite5.active = true;
                    sprite5.itemPrice = 790;
                    activeSlots[9] = sprite5;
                    break;
                }
                break;

            case 3:
                switch (styleIndex) {
                case 0:
                    Sprite sprite6 = new Sprite();
                    sprite6.init(new int[] { 24, 2, 0, 147, 235 });
                    sprite6.lastAnim = 54;
                    sprite6.active = true;
                    sprite6.itemPrice = 870;
                    activeSlots[7] = sprite6;
                    break;

                case 1:
                    Sprite sprite7 = new Sprite();
                    sprite7.init(new int[] { 24, 3, 0, 147, 235 });
                    sprite7.lastAnim = 54;
                    sprite7.active = true;
                    sprite7.itemPrice = 790;
                    activeSlots[7] = sprite7;
                    break;

                case 2:
                    Sprite sprite8 = new Sprite();
                    sprite8.init(new int[] { 24, 4, 0, 147, 235 });
                    sprite8.lastAnim = 54;
                    sprite8.active = true;
                    sprite8.itemPrice = 800;
                    activeSlots[7] = sprite8;
                    break;
                }
                break;
            }
            break;
        }

        // Runs after every branch, including combinations that matched no case, so slots 4 and 5
        // must be populated. A positive seqId in slot 5 hides slot 4.
        if (activeSlots[5].seqId > 0) {
            activeSlots[4].active = false;
        }
    }

    /**
     * Moves a sprite along fixed lanes, using stepX and stepY as its per-frame velocity and
     * walkDir as its heading. Region checks may change direction. Outside every region the previous
     * velocity carries on. The heading then picks the walk animation, and the sprite moves by the
     * velocity.
     */
    private void wanderSprite(Sprite aSprite) {
        // First region is x 41–199, y 46–73. A sprite about to pass below x 50 turns to move right
        // by 3 with heading 3. Elsewhere in the region it keeps its velocity.
        if (aSprite.posX < 200 && aSprite.posX > 40 && aSprite.posY < 74 && aSprite.posY > 45) {
            if ((aSprite.posX + aSprite.stepX < 50)) {
                aSprite.stepX = 3;
                aSprite.stepY = 0;
                aSprite.walkDir = 3;
            }
        } else if (aSprite.posX > 200 && aSprite.posY < 64 && aSprite.posY > 45) {
            // nextInt() % 8 can be negative in Java but is 0 only for multiples of 8. For example,
            // -16 gives 0, so roughly one call in eight takes the downward branch.
            if (new Random().nextInt() % 8 != 0) {
                aSprite.stepX = -2;
                aSprite.stepY = 0;
                aSprite.walkDir = 2;
            } else {
                aSprite.stepX = 0;
                aSprite.stepY = 2;
                aSprite.walkDir = 0;
            }
        } else if (aSprite.posX < 230 && aSprite.posX > 190 && aSprite.posY > 189) {
            if (new Random().nextInt() % 8 != 0) {
                aSprite.stepX = 0;
                aSprite.stepY = -2;
                aSprite.walkDir = 1;
            } else {
                aSprite.stepX = 2;
                aSprite.stepY = 0;
                aSprite.walkDir = 3;
            }
        } else if ((aSprite.posX + aSprite.stepX > 330)) {
            aSprite.stepX = -2;
            aSprite.stepY = 0;
            aSprite.walkDir = 2;
        }

        // Heading to animation is not one-to-one: headings 2 and 3 swap to animations 3 and 2,
        // while 0 and 1 map to themselves. Any other walkDir leaves the animation unchanged.
        switch (aSprite.walkDir) {
        case 0:
            aSprite.setAnimation(0);
            break;

        case 1:
            aSprite.setAnimation(1);
            break;

        case 2:
            aSprite.setAnimation(3);
            break;

        case 3:
            aSprite.setAnimation(2);
            break;
        }

        // Moves by the velocity that remains after the checks, so a sprite in no region keeps its
        // last step.
        aSprite.move(aSprite.stepX, aSprite.stepY);
    }

    /**
     * Per-frame player update. Direction keys set facing, animation and a 4-pixel step. Then a
     * wall probe and a sprite probe may cancel the step, and the player moves by whatever step
     * is left.
     */
    private void updateHero() {
        // While any bit of 0x101000 is set, key handling is skipped entirely, and the previous
        // stepX and stepY are carried into the wall check and scroll.
        if ((MainCanvas.keyState & 0x101000) == 0) {
            if ((MainCanvas.keyState & 0x804) != 0) {
                // 向左
                bonus2 = 0;
                // flipFlags records facing (2 left, 3 right, 1 up, 0 down). Both stopAtWall and
                // the idle branch read it. Keys are tested left, right, up, down in that order, so
                // when keys are held together the first in that order wins.
                player.flipFlags = 2;
                player.setAnimation(3);
                player.stepX = -4;
                player.stepY = 0;
            } else if ((MainCanvas.keyState & 0x2008) != 0) {
                // 向右
                bonus2 = 0;
                player.flipFlags = 3;
                player.setAnimation(2);
                player.stepX = 4;
                player.stepY = 0;
            } else if ((MainCanvas.keyState & 0x201) != 0) {
                // 向上
                bonus2 = 0;
                player.flipFlags = 1;
                player.setAnimation(1);
                player.stepY = -4;
                player.stepX = 0;
            } else if ((MainCanvas.keyState & 0x8002) != 0) {
                // 向下
                bonus2 = 0;
                player.flipFlags = 0;
                player.setAnimation(0);
                player.stepY = 4;
                player.stepX = 0;
            } else {
                // 无操作
                player.stepX = 0;
                player.stepY = 0;

                // The idle animation follows the last facing: up 5, down 4, left 7, right 6. Any
                // other flipFlags value keeps the current animation.
                if (player.flipFlags == 1) {
                    player.setAnimation(5);
                } else if (player.flipFlags == 0) {
                    player.setAnimation(4);
                } else if (player.flipFlags == 2) {
                    player.setAnimation(7);
                } else if (player.flipFlags == 3) {
                    player.setAnimation(6);
                }
            }
        }
        // Must run before movePlayer so that a blocked step is zeroed before the player
        // moves.
        stopAtWall();
        stopAtSprites(2);
        movePlayer(player.stepX, player.stepY);
    }

    /**
     * Probes the tile the player would enter and zeroes the step on the axis the player faces if
     * that tile is 0 in tile layer 1. Because every key step moves along one axis only, clearing
     * the facing axis stops all motion.
     */
    private void stopAtWall() {
        // The probe uses the next position, posX+stepX and posY+stepY, divided by the tile
        // size. Integer division then gives the map column and row.
        int mapX = (player.posX + player.stepX) / TileMap.tileWidth;
        int mapY = (player.posY + player.stepY) / TileMap.tileHeight;
        // Layer 1 acts as the walkability layer: a 0 entry blocks, and any other value lets the
        // step through.
        if (TileMap.tileLayers[1][mapY][mapX] == 0) {
            // Only the axis matching flipFlags is cleared; with a flipFlags outside 0–3, a blocked
            // step would still go through.
            if (player.flipFlags == 2 || player.flipFlags == 3) {
                player.stepX = 0;
            }
            if (player.flipFlags == 1 || player.flipFlags == 0) {
                player.stepY = 0;
            }
        }
    }

    // 化妆训练确认面板
    private void drawMakeupScreen(Graphics aGraphics) {
        // panelY is forced to 40 on every frame the panel draws, then restored to 60 on exit. The
        // screen is filled black over 240×320 before the dialog is drawn.
        panelY = 40;
        aGraphics.setColor(0);
        aGraphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        drawTallPanel(aGraphics);
        // The clip width works out to panelWidth, so with panelWidth at 0 nothing after this point
        // is visible. The clip starts at (panelX+10, 44) and is 147 high.
        aGraphics.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 147);
        aGraphics.setColor(16777215);
        // Text is white and anchored at 17, which is HCENTER|TOP in MIDP Graphics, so both lines
        // are centred at x 120.
        aGraphics.drawString("是否进行化妆训练", 120, 50, 17);
        aGraphics.drawString("请选择方案：", 120, 70, 17);
        
    	// The option menu is drawn before keys are read, so the frame that leaves still shows the
    	// menu.
    	drawPlanMenu(aGraphics);

        // Mask 0x101010 requests state 34 and commits the option index to difficulty; planIndex itself
        // is kept for that state.
        if ((MainCanvas.pressedKeys & 0x101010L) != 0L) {
            nextState = 34;
            overlayImage = null;
            System.gc();
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            this.difficulty = planIndex;
            activityOpen = false;
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
            nextState = 1;
            overlayImage = null;
            System.gc();
            this.planIndex = 0;
            player.posX = 345;
            player.posY = 118;
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            activityOpen = false;
        }
    }

    // 音律训练确认面板
    private void drawMusicScreen(Graphics aGraphics) {
        // Same flow as the makeup panel, with a different title and a different return position
        // for the player.
        panelY = 40;
        aGraphics.setColor(0);
        aGraphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        drawTallPanel(aGraphics);
        aGraphics.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 147);
        aGraphics.setColor(16777215);
        aGraphics.drawString("是否进行音律训练", 120, 50, 17);
        aGraphics.drawString("请选择方案：", 120, 70, 17);
        
    	drawPlanMenu(aGraphics);
    	
        if ((MainCanvas.pressedKeys & 0x101010L) != 0L) {
            nextState = 34;
            overlayImage = null;
            System.gc();
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            this.difficulty = planIndex;
            activityOpen = false;
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
            nextState = 1;
            overlayImage = null;
            System.gc();
            player.posX = 304;
            player.posY = 314;
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            this.planIndex = 0;
            activityOpen = false;
        }
    }

    // 舞蹈训练确认面板
    private void drawDanceScreen(Graphics aGraphics) {
        // Same flow as the other panels, with its own title and a different return position.
        panelY = 40;
        aGraphics.setColor(0);
        aGraphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        drawTallPanel(aGraphics);
        aGraphics.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 147);
        aGraphics.setColor(16777215);
        aGraphics.drawString("是否进行舞蹈训练", 120, 50, 17);
        aGraphics.drawString("请选择方案：", 120, 70, 17);
        
    	drawPlanMenu(aGraphics);

        if ((MainCanvas.pressedKeys & 0x101010L) != 0L) {
            nextState = 34;
            overlayImage = null;
            System.gc();
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            this.difficulty = planIndex;
            activityOpen = false;
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
            nextState = 1;
            overlayImage = null;
            System.gc();
            player.posX = 300;
            player.posY = 78;
            player.flipFlags = 0;
            player.setAnimation(4);
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            edgeTileCount = 0;
            this.planIndex = 0;
            activityOpen = false;
        }
    }
/*
 * Draws and steps the mini-game and result screens of a 240x320 game, one frame per call: a music
 * stage, a timed pose-matching stage, a falling-item run stage, a two-page training menu, and
 * success and failure screens. Each handler loads the images it needs into the shared static
 * images array when a slot is null. It then reads MainCanvas.pressedKeys and passes control on by
 * writing a state number into nextState rather than calling another screen. Stage progress lives
 * in instance fields that persist between frames, so each handler resets its own counters and
 * frees its images before it switches state. When a stage finishes it adjusts a stat of
 * stars[selectedStar] within the caps in statCaps and records in statRaised whether the stat
 * changed.
 */

	private Sprite resultPicture;
	private Sprite failMarkLeft;
	private Sprite failMarkRight;
	Sprite obstacle;
	int weightMenuIndex = 0;

    /**
     * Runs one frame of the music game: a projectile crosses the screen, hitting the fixed sprite
     * at (230,180) scores a point, and touching the obstacle costs two.
     */
    private void drawMusicGame(Graphics graphics) {
        try {
            // A load failure is swallowed, so the affected slot just stays null.
            if (faceImage == null) {
                faceImage = Image.createImage("/res/face.png");
            }
            if (images[57] == null) {
                images[57] = Image.createImage("/res/57.png");
            }
            if (images[55] == null) {
                images[55] = Image.createImage("/res/55.png");
            }
        } catch (Exception ignored) {
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        // Eight columns by eleven rows of 32px tiles cover 256x352, which is more than the screen;
        // the fifth argument cycles 0, 32, 64 with (x+y)%3 to form a repeating diagonal.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 11; y++) {
                MainCanvas.drawClippedSprite(graphics, faceImage, x * 32, y * 32, (x + y) % 3 * 32, 0, 32, 32);
            }
        }
        // Restores the full-screen clip so the labels and sprites drawn next are not cut to an
        // earlier clip.
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        graphics.setColor(0xffffff);
        graphics.drawString("帮助", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", MainCanvas.SCREEN_WIDTH, 315, Graphics.BOTTOM | Graphics.RIGHT);
        Sprite titleSprite = new Sprite();
		// The first value handed to init matches the images slot loaded above.
		titleSprite.init(new int[]{55,0,0,30,48});
        titleSprite.render(titleSprite.posX, titleSprite.posY);
		// One icon per point, stacked 3px apart upward from y=39, so ten points reach y=12.
		for(int idx = 0; idx < this.musicHits; ++idx) {
			Sprite progressIcon = new Sprite();
			progressIcon.init(new int[]{55,2,0,30,39-idx*3});
			progressIcon.render(progressIcon.posX,progressIcon.posY);
		}
        Sprite goalSprite = new Sprite();
		goalSprite.init(new int[]{57,0,0,230,180});
        goalSprite.render(goalSprite.posX, goalSprite.posY);
		// A new pair is spawned only after the previous one was discarded: the projectile enters
		// at x=26 with a random y in 80..300, and the obstacle at a random x in 50..260 with y=180.
		if(!projectileLive) {
			this.projectile = new Sprite();
			this.projectile.init(new int[]{57,1,0,26,0});
			this.projectile.posY = (short)MainCanvas.randomInRange(80,300);
			this.obstacle = new Sprite();
			this.obstacle.init(new int[]{57,2,0,0,0});
			this.obstacle.posX = (short)MainCanvas.randomInRange(50,260);
			this.obstacle.posY = 180;
			projectileLive = true;
		}
		// With difficulty 1 the projectile drifts 3px right and 3px down each frame before any key
		// adjustments.
		this.projectile.posX += (2+this.difficulty);
		this.projectile.posY += 3;
        this.projectile.render(projectile.posX, projectile.posY);
        this.obstacle.render(this.obstacle.posX, this.obstacle.posY);
		// Leaving the screen discards both sprites without scoring, and projectileLive=false makes the
		// next frame respawn them.
		if(this.projectile.posX > MainCanvas.SCREEN_WIDTH || this.projectile.posY > MainCanvas.SCREEN_HEIGHT || this.projectile.posY < 0) {
            this.projectile = null;
            this.obstacle = null;
            System.gc();
			projectileLive = false;
		} else if(this.projectile.collidesWith(goalSprite)) {
			if(this.noTrainingPassed) {
				this.noTrainingPassed = false;
			}
			++this.musicHits;
            this.projectile = null;
            this.obstacle = null;
            System.gc();
			projectileLive = false;
			// Ten points end the stage. It frees the stage images, requests state 17, and raises
			// singingSkill by planIndex+1 only while it is below its cap and the three-stat sum is below
			// column 3. For example, a cap of 5 takes singingSkill from 4 to 5 with statRaised true; if
			// singingSkill is already 5, it stays 5 and statRaised becomes false.
			if(this.musicHits >= 10) {
				this.player.posX = 304;
				this.player.posY = 314;
				this.musicHits = 0;
				faceImage = null;
				images[57] = null;
				images[55] = null;
				System.gc();
				this.nextState = 17;
				if((this.stars[selectedStar].singingSkill < statCaps[selectedStar][1] && this.stars[selectedStar].actingSkill+this.stars[selectedStar].singingSkill+this.stars[selectedStar].figureSkill < statCaps[selectedStar][3])) {
					statRaised = true;
					this.stars[selectedStar].singingSkill += (this.planIndex + 1);
				} else {
					statRaised = false;
				}
				// Clamps an overshoot, such as a planIndex step that carried singingSkill past its cap.
				if(this.stars[selectedStar].singingSkill > statCaps[selectedStar][1]) {
					this.stars[selectedStar].singingSkill = statCaps[selectedStar][1];
				}
				selectedStar = 0;
			}
        } else if (this.projectile.collidesWith(this.obstacle)) {
			// The penalty is floored at zero, and the early return skips key handling for this
			// frame.
			this.musicHits -= 2;
			projectileLive = false;
			if(this.musicHits<0) {
				this.musicHits = 0;
			}
			return;
		}
        // Keys move only an existing projectile, because a frame that scored or missed has already
        // nulled it.
        if ((MainCanvas.pressedKeys & 0x2008L) != 0L) {
			if(this.projectile != null) {
				this.projectile.posX += 2;
			}
        } else if(MainCanvas.isHeld(513, true)) {
			if(this.projectile != null) {
				this.projectile.posY -= 6;
			}
        } else if ((MainCanvas.pressedKeys & 0x8002L) != 0L) {
			if(this.projectile != null) {
				this.projectile.posY += 2;
			}
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
            this.nextState = 1;
			selectedStar = 0;
			this.player.posX = 304;
			this.player.posY = 314;
			this.musicHits = 0;
			faceImage = null;
			images[57] = null;
			images[55] = null;
			System.gc();
			this.planIndex = 0;
			projectileLive = false;
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_LEFT_SOFT) != 0L) {
            this.nextState = 28;
        }
    }

    
	/**
	 * Training menu in two pages selected by trainingPage: page 0 chooses between the two training types,
	 * and page 1 confirms a plan via drawPlanMenu.
	 */
	private void drawTrainingMenu(Graphics graphics) {
            if (this.trainingPage == 0) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                this.panelY = 55;
                this.panelY = 100;
                this.drawShortPanel(graphics);
                // The clip width works out to panelWidth, so the text is confined to the currently
                // open width of the panel.
                graphics.setClip(this.panelX + 10, this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 60);
                graphics.setColor(192, 53, 189);
                // The highlight bar sits behind whichever of the two entries weightMenuIndex selects,
                // at y 115 or 145.
                if (this.weightMenuIndex == 0) {
                    graphics.fillRect(75, 115, 85, 18);
                } else {
                    graphics.fillRect(75, 145, 85, 18);
                }
                graphics.setColor(0xffffff);
                graphics.drawString("减肥训练", 80, 115, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("增肥训练", 80, 145, Graphics.TOP | Graphics.LEFT);
                // Up and down wrap between the two entries, so moving up from 0 selects 1.
                if ((MainCanvas.pressedKeys & 0x201L) != 0L) {
                    --this.weightMenuIndex;
                    if (this.weightMenuIndex < 0) {
                        this.weightMenuIndex = 1;
                    }
                } else if ((MainCanvas.pressedKeys & 0x8002L) != 0L) {
                    ++this.weightMenuIndex;
                    if (this.weightMenuIndex > 1) {
                        this.weightMenuIndex = 0;
                    }
                } else if ((MainCanvas.pressedKeys & 0x101010L) != 0L) {
                    weightMode = this.weightMenuIndex;
                    ++this.trainingPage;
                    this.weightMenuIndex = 0;
                } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
                    nextState = 1;
                    this.player.posX = 348;
                    this.player.posY = 74;
					this.panelX = 107;
					this.panelY = 60;
					this.panelWidth = 0;
					activityOpen = false;
                }
            } else {
                this.panelY = 40;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
                this.drawTallPanel(graphics);
                graphics.setClip(this.panelX + 10, this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 147);
                graphics.setColor(0xffffff);
                if (weightMode == 0) {
                    graphics.drawString("是否进行减肥训练", 120, 50, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString("是否进行增肥训练", 120, 50, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.drawString("请选择方案：", 120, 70, Graphics.TOP | Graphics.HCENTER);
                this.drawPlanMenu(graphics);
				// Confirming copies planIndex into difficulty before requesting state 34, so the plan
				// picked here sets the speed and length of the next stage; all panel state is
				// reset so the menu reopens on page 0.
				if ((MainCanvas.pressedKeys & 0x101010L) != 0L) {
                    this.nextState = 34;
					overlayImage = null;
					System.gc();
					this.panelX = 107;
					this.panelY = 60;
					this.panelWidth = 0;
					this.edgeTileCount = 0;
					this.difficulty = this.planIndex;
					activityOpen = false;
                    this.weightMenuIndex = 0;
					this.trainingPage = 0;
                } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
                    this.nextState = 1;
					overlayImage = null;
					System.gc();
                    this.player.posX = 348;
                    this.player.posY = 74;
					this.panelX = 107;
					this.panelY = 60;
					this.panelWidth = 0;
					this.edgeTileCount = 0;
					this.planIndex = 0;
					activityOpen = false;
					this.weightMenuIndex = 0;
					this.trainingPage = 0;
				}
            }

	}

    
    /**
     * Runs one frame of the pose-matching stage: a random pose is shown and the player must press
     * the matching key, while an energy bar drains on mismatches and a countdown runs to the end
     * of the stage.
     */
    private void drawWeightLossStage(Graphics graphics) {
        Sprite poseSprite = null;
        try {
            if (faceImage == null) {
                faceImage = Image.createImage("/res/face.png");
            }
            if (images[56] == null) {
                images[56] = Image.createImage("/res/56.png");
            }
            if (images[55] == null) {
                images[55] = Image.createImage("/res/55.png");
            }
        } catch (Exception ignored) {
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 11; y++) {
                MainCanvas.drawClippedSprite(graphics, faceImage, x * 32, y * 32, (x + y) % 3 * 32, 0, 32, 32);
            }
        }
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        graphics.setColor(0xffffff);
        graphics.drawString("帮助", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", 210, 315, Graphics.BOTTOM | Graphics.RIGHT);
        Sprite titleSprite = new Sprite();
		titleSprite.init(new int[]{55,0,0,226,320});
        titleSprite.render(titleSprite.posX, titleSprite.posY);
		Sprite helpSprite = new Sprite();
		helpSprite.init(new int[]{55,1,1,18,36});
        helpSprite.render(helpSprite.posX, helpSprite.posY);
		// Energy, from 0 to 10, is drawn as a stack of icons 3px apart upward from y=313.
		for(int idx = 0; idx < this.energy; ++idx) {
			Sprite energyIcon = new Sprite();
			energyIcon.init(new int[]{55,2,0,226,313-idx*3});
			energyIcon.render(energyIcon.posX,energyIcon.posY);
		}
        Sprite figureSprite = new Sprite();
		figureSprite.init(new int[]{56,0,0,120,160});
        figureSprite.render(figureSprite.posX, figureSprite.posY);
        ++this.poseTimer;
		// a new pose is picked every 60 frames
		if(this.poseTimer == 60) {
            this.currentAction = MainCanvas.randomInRange(0, 2);
			this.poseTimer = 0;
		}
		// Pose 0, 1 or 2 picks a frame from image 56; -1 shows no pose overlay.
		switch(this.currentAction) {
		case 0:
            poseSprite = new Sprite();
			poseSprite.init(new int[]{56,1,0,118,145});
            poseSprite.render(poseSprite.posX, poseSprite.posY);
			break;
		case 1:
            poseSprite = new Sprite();
			poseSprite.init(new int[]{56,2,0,113,155});
            poseSprite.render(poseSprite.posX, poseSprite.posY);
			break;
		case 2:
            poseSprite = new Sprite();
			poseSprite.init(new int[]{56,3,0,123,155});
            poseSprite.render(poseSprite.posX, poseSprite.posY);
			break;
		default:
			break;
		}
		// pendingAction holds the key read at the end of the previous frame, so input is judged
		// one frame late. A mismatch drains 1 energy only on frames where poseTimer is a
		// multiple of 5, while a match adds 2 per frame; both are clamped to 0..10.
		if(this.currentAction != this.pendingAction) {
			if(this.poseTimer % 5 == 0) {
				--this.energy;
				if(this.energy < 0) {
					this.energy = 0;
				}
			}
		} else {
			this.energy += 2;
			if(this.energy > 10) {
				this.energy = 10;
			}
		}
		// Cleared after the comparison so a single press counts for one frame only.
		this.pendingAction = -1;
        ++this.frameCounter;
        // The stage lasts 100*(difficulty+1) frames, for example 200 frames at difficulty 1. On
        // reaching it the stage lowers weightKg and raises figureSkill by planIndex+1 under the
        // same cap test the music game uses for singingSkill, with column 2 as the cap.
        if (this.frameCounter == 100 * (this.difficulty + 1)) {
			if(this.noTrainingPassed) {
				this.noTrainingPassed = false;
			}
            this.player.posX = 348;
            this.player.posY = 74;
            this.poseTimer = 59;
            this.currentAction = -1;
            this.energy = 10;
            this.frameCounter = 0;
            this.countdown = 10;
            faceImage = null;
            images[56] = null;
            images[55] = null;
            System.gc();
            this.nextState = 17;
			this.stars[selectedStar].weightKg -= this.planIndex + 1;
			if((this.stars[selectedStar].figureSkill < statCaps[selectedStar][2] && this.stars[selectedStar].actingSkill+this.stars[selectedStar].singingSkill+this.stars[selectedStar].figureSkill < statCaps[selectedStar][3])) {
				statRaised = true;
				this.stars[selectedStar].figureSkill += (this.planIndex + 1);
			} else {
				statRaised = false;
			}
			if(this.stars[selectedStar].figureSkill > statCaps[selectedStar][2]) {
				this.stars[selectedStar].figureSkill = statCaps[selectedStar][2];
			}
			selectedStar = 0;
		} else if ((this.frameCounter) % (10 * (this.difficulty + 1)) == 0) {
			this.countdown = 10 - this.frameCounter / (10 * (this.difficulty + 1));
			if(this.countdown < 0) {
				this.countdown = 0;
			}
		}
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        graphics.setColor(0, 0, 0);
        // Blanks the 20x20 box behind the countdown so the old digits do not show through.
        graphics.fillRect(6, 8, 20, 20);
        this.drawNumber(10, 12, this.countdown, graphics);
		// The three key groups map to poses 1, 2 and 0, in the same order as the switch above.
		if(MainCanvas.wasPressed(2052, true)) {
			this.pendingAction = 1;
		} else if(MainCanvas.wasPressed(8200, true)) {
			this.pendingAction = 2;
		} else if(MainCanvas.wasPressed(513, true)) {
			this.pendingAction = 0;
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
            this.nextState = 1;
			selectedStar = 0;
			this.player.posX = 348;
			this.player.posY = 74;
            this.poseTimer = 59;
            this.currentAction = -1;
            this.energy = 10;
            this.frameCounter = 0;
            this.countdown = 10;
            faceImage = null;
            images[56] = null;
            images[55] = null;
            System.gc();
			this.planIndex = 0;
			return;
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_LEFT_SOFT) != 0L) {
             this.nextState = 28;
        }
		// Running out of energy overrides any state chosen above with 33 for this frame.
		if(this.energy == 0) {
			this.nextState = 33;
		}
    }

    // Draws a number from a strip of ten digit glyphs, leading zeros left out.
    private void drawNumber(int x, int y, long number, Graphics graphics) {
        int leadingZeros = 0;
        int digitWidth = digitsImage.getWidth() / 10;
        int digitHeight = 9;
        byte[] digitValues = new byte[6];
        byte totalDigits = 6;
        digitValues[0] = (byte) ((number % 1000000L) / 100000L);
        digitValues[1] = (byte) ((number % 100000L) / 10000L);
        digitValues[2] = (byte) ((number % 10000L) / 1000L);
        digitValues[3] = (byte) ((number % 1000L) / 100L);
        digitValues[4] = (byte) ((number % 100L) / 10L);
        digitValues[5] = (byte) (number % 10L);
        // The scan stops at the last digit, so 0 still draws a single zero.
        while (digitValues[leadingZeros] == 0 && leadingZeros < totalDigits - 1) {
            leadingZeros++;
        }
        for (int j = leadingZeros; j < totalDigits; j++) {
            // The clip exposes one glyph cell; the strip is shifted left by digit*digitWidth so
            // the wanted glyph falls inside it.
            graphics.setClip(x + ((j - leadingZeros) * digitWidth), y, digitWidth, digitHeight);
            graphics.drawImage(digitsImage, x + (j - leadingZeros) * digitWidth - digitValues[j] * digitWidth, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Same digit layout and leading-zero rule as drawNumber, drawn from maxNumImage instead.
     */
    private void drawSmallNumber(int x, int y, long number, Graphics graphics) {
        int leadingZeros = 0;
        int digitWidth = maxNumImage.getWidth() / 10;
        int digitHeight = 9;
        byte[] digitValues = new byte[6];
        byte totalDigits = 6;
        digitValues[0] = (byte) ((number % 1000000L) / 100000L);
        digitValues[1] = (byte) ((number % 100000L) / 10000L);
        digitValues[2] = (byte) ((number % 10000L) / 1000L);
        digitValues[3] = (byte) ((number % 1000L) / 100L);
        digitValues[4] = (byte) ((number % 100L) / 10L);
        digitValues[5] = (byte) (number % 10L);
        while (digitValues[leadingZeros] == 0 && leadingZeros < totalDigits - 1) {
            leadingZeros++;
        }
        for (int j = leadingZeros; j < totalDigits; j++) {
            graphics.setClip(x + ((j - leadingZeros) * digitWidth), y, digitWidth, digitHeight);
            graphics.drawImage(maxNumImage, x + (j - leadingZeros) * digitWidth - digitValues[j] * digitWidth, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    

	/**
	 * Draws the success screen from a tiled background and two sprites built on first use and then
	 * reused, so their positions persist across frames.
	 */
	private void drawSuccessScreen(Graphics graphics) {
        try {
            if (images[43] == null) {
                images[43] = Image.createImage("/res/43.png");
            }
            if (images[44] == null) {
                images[44] = Image.createImage("/res/44.png");
            }
            if (resultImage == null) {
                resultImage = Image.createImage("/res/success.png");
            }
        } catch (Exception exception) {
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 11; y++) {
                MainCanvas.drawClippedSprite(graphics, resultImage, x * 32, y * 32, (x + y) % 3 * 32, 0, 32, 32);
            }
        }
        if (this.resultPicture == null) {
            this.resultPicture = new Sprite();
			this.resultPicture.init(new int[]{43,0,0,120,150});
        }
        this.resultPicture.render(this.resultPicture.posX, this.resultPicture.posY);
        if (this.resultMark == null) {
            this.resultMark = new Sprite();
			this.resultMark.init(new int[]{44,0,0,120,190});
        }
        this.resultMark.setAnimation(0);
        this.resultMark.render(this.resultMark.posX, this.resultMark.posY);
	}

	/**
	 * Draws the failure screen. The tiled background is the same as on the success screen, and
	 * four sprites are built on first use; three of them share image 46 at different positions.
	 */
	private void drawFailScreen(Graphics graphics) {
        try {
            if (images[45] == null) {
                images[45] = Image.createImage("/res/45.png");
            }
            if (images[46] == null) {
                images[46] = Image.createImage("/res/46.png");
            }
            if (resultImage == null) {
                resultImage = Image.createImage("/res/fail.png");
            }
        } catch (Exception exception) {
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 11; y++) {
                MainCanvas.drawClippedSprite(graphics, resultImage, x * 32, y * 32, (x + y) % 3 * 32, 0, 32, 32);
            }
        }
        if (this.resultPicture == null) {
            this.resultPicture = new Sprite();
			this.resultPicture.init(new int[]{45,0,0,120,210});
        }
        this.resultPicture.render(this.resultPicture.posX, this.resultPicture.posY);
        if (this.resultMark == null) {
            this.resultMark = new Sprite();
			this.resultMark.init(new int[]{46,0,0,120,30});
        }
        this.resultMark.setAnimation(0);
        this.resultMark.render(this.resultMark.posX, this.resultMark.posY);
        if (this.failMarkLeft == null) {
            this.failMarkLeft = new Sprite();
			this.failMarkLeft.init(new int[]{46,0,0,95,60});
        }
        this.failMarkLeft.setAnimation(0);
        this.failMarkLeft.render(this.failMarkLeft.posX, this.failMarkLeft.posY);
        if (this.failMarkRight == null) {
            this.failMarkRight = new Sprite();
			this.failMarkRight.init(new int[]{46,0,0,150,55});
        }
        this.failMarkRight.setAnimation(0);
        this.failMarkRight.render(this.failMarkRight.posX, this.failMarkRight.posY);
	}

	
	/**
	 * Runs one frame of the run stage: items fall down six lanes toward a runner that walks back
	 * and forth at the bottom, and catching ten good items completes the stage.
	 */
	private void drawRunStage(Graphics graphics) {
        try {
            if (faceImage == null) {
                faceImage = Image.createImage("/res/face.png");
            }
            if (images[58] == null) {
                images[58] = Image.createImage("/res/58.png");
            }
            if (images[55] == null) {
                images[55] = Image.createImage("/res/55.png");
            }
        } catch (Exception exception) {
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        for (int x = 0; x < 8; x++) {
            for (int y = 0;  y < 11;  y++) {
                MainCanvas.drawClippedSprite(graphics, faceImage, x * 32, y * 32, (x + y) % 3 * 32, 0, 32, 32);
            }
        }
        graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        graphics.setColor(0xffffff);
        graphics.drawString("帮助", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", 210, 315, Graphics.BOTTOM | Graphics.RIGHT);
        Sprite titleSprite = new Sprite();
		titleSprite.init(new int[]{55,0,0,226,320});
        titleSprite.render(titleSprite.posX, titleSprite.posY);
		for(int idx = 0; idx < this.successCount; ++idx) {
			Sprite successIcon = new Sprite();
			successIcon.init(new int[]{55,2,0,226,313-idx*3});
			successIcon.render(successIcon.posX,successIcon.posY);
		}
		// The runner uses image 51 or 53 depending on isMale of the current star; six lanes
		// are created empty.
		if(this.spawnPending) {
            this.runner = new Sprite();
			if(this.stars[selectedStar].isMale) {
				this.runner.init(new int[]{51,4,0,120,320});
			}else {
				this.runner.init(new int[]{53,4,0,120,320});
			}
			this.laneCount = 6;
			this.fallingItems = new Sprite[this.laneCount];
			this.spawnPending = false;
		}
        // frameCounter is shared with the other games; each sets it back to 0 when it ends or
        // exits.
        ++this.frameCounter;
		// every 15 frames empty lanes may get a new falling item
		if(this.frameCounter == 15) {
			this.frameCounter = 0;
			for(int idx = 0; idx < this.laneCount; ++idx) {
				if(this.fallingItems[idx] == null) {
					int obstacleType = MainCanvas.randomInRange(0, 2);
					if(obstacleType == 0) {
						int spawnX = (32 * (idx + 1));
                        this.fallingItems[idx] = new Sprite();
						this.fallingItems[idx].init(new int[]{58,0,0,spawnX,0});
					} else if(obstacleType == 1) {
						int spawnX = (32 * (idx + 1));
                        this.fallingItems[idx] = new Sprite();
						this.fallingItems[idx].init(new int[]{58,1,0,spawnX,0});
					}
				}
			}
		}
		for(int idx = 0; idx < this.laneCount; ++idx) {
			if(this.fallingItems[idx] != null) {
				// At difficulty 1 items fall 6px per frame and take about 54 frames to pass y=320.
				this.fallingItems[idx].posY += (this.difficulty + 5);
                this.fallingItems[idx].render(this.fallingItems[idx].posX, this.fallingItems[idx].posY);
				if(this.fallingItems[idx].posY > MainCanvas.SCREEN_HEIGHT) {
					this.fallingItems[idx] = null;
				} else if(this.fallingItems[idx].collidesWith(this.runner)) {
					// A good item adds a point and a bad one removes a point, floored at 0; either
					// way the item is removed after the collision.
					if(this.fallingItems[idx].startFrame == 0) {
						++this.successCount;
						// Ten points end the stage. It clears the lanes, frees its images, and
						// requests state 17. It also adds planIndex+1 to weightKg and lowers figureSkill
						// by planIndex+1 under the column 2 and column 3 limit test. The return skips
						// the rest of the frame because the lanes were just cleared.
						if(this.successCount >= 10) {
							if(this.noTrainingPassed) {
								this.noTrainingPassed = false;
							}
                            this.player.posX = 348;
                            this.player.posY = 74;
							this.successCount = 0;
							for(int idx2 = 0; idx2 < this.laneCount; ++idx2) {
								this.fallingItems[idx2] = null;
							}
							faceImage = null;
							images[58] = null;
							images[55] = null;
							System.gc();
                            this.spawnPending = true;
                            this.frameCounter = 0;
                            this.nextState = 17;
							this.stars[selectedStar].weightKg += this.planIndex + 1;
							if((this.stars[selectedStar].figureSkill < statCaps[selectedStar][2] && this.stars[selectedStar].actingSkill+this.stars[selectedStar].singingSkill+this.stars[selectedStar].figureSkill < statCaps[selectedStar][3])) {
								statRaised = true;
								this.stars[selectedStar].figureSkill -= (this.planIndex + 1);
							} else {
								statRaised = false;
							}
							if(this.stars[selectedStar].figureSkill > statCaps[selectedStar][2]) {
								this.stars[selectedStar].figureSkill = statCaps[selectedStar][2];
							}
							selectedStar = 0;
							return;
						}
					} else if(this.fallingItems[idx].startFrame == 1) {
						--this.successCount;
						if(this.successCount < 0) {
							this.successCount = 0;
						}
					}
					this.fallingItems[idx] = null;
				}
			}
		}
        // Steering sets a 3px step left or right and a facing walkDir; the switch below maps walkDir 2
        // to animation 3 and walkDir 3 to animation 2.
        if ((MainCanvas.pressedKeys & 0x804L) != 0L) {
            this.runner.stepX = -3;
            this.runner.stepY = 0;
            this.runner.walkDir = 2;
        } else if ((MainCanvas.pressedKeys & 0x2008L) != 0L) {
            this.runner.stepX = 3;
            this.runner.stepY = 0;
            this.runner.walkDir = 3;
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
			// Unlike the other stages, exiting here also calls MainCanvas.playTrack(0) before
			// resetting.
			MainCanvas.playTrack(0);
            this.player.posX = 348;
            this.player.posY = 74;
			this.successCount = 0;
			for(int idx2 = 0; idx2 < this.laneCount; ++idx2) {
				this.fallingItems[idx2] = null;
			}
			faceImage = null;
			images[58] = null;
			images[55] = null;
			System.gc();
            this.spawnPending = true;
            this.frameCounter = 0;
            this.nextState = 1;
			selectedStar = 0;
			this.planIndex = 0;
			return;
        } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_LEFT_SOFT) != 0L) {
            this.nextState = 28;
        }
        switch (this.runner.walkDir) {
            case 0:
                this.runner.setAnimation(0);
                break;
            case 1:
                this.runner.setAnimation(1);
                break;
            case 2:
                this.runner.setAnimation(3);
                break;
            case 3:
                this.runner.setAnimation(2);
                break;
            default:
                break;
        }
		// turn around at the screen edges
		if(this.runner.posX - 10 < 0) {
            this.runner.stepX = 3;
            this.runner.stepY = 0;
            this.runner.walkDir = 3;
		} else if(this.runner.posX + 35 > MainCanvas.SCREEN_WIDTH) {
            this.runner.stepX = -3;
            this.runner.stepY = 0;
            this.runner.walkDir = 2;
		}
        // The step chosen by keys or the edge check is applied each frame, so the runner keeps
        // moving in its last direction.
        this.runner.move(this.runner.stepX, this.runner.stepY);
        this.runner.render(this.runner.posX, this.runner.posY);
	}
/*
 * Runs a 3-by-4 memory card mini-game that drawMakeupGame advances and draws one frame per call: it
 * lazily loads its images, tiles a background, deals six pairs of card ids from one of four fixed
 * layouts, moves a cursor with keys and flips cards. The flip, match and mismatch steps are spread
 * over several frames by the flipping, pendingMatch and pendingMismatch flags, and keys are read only
 * while all three are clear. Finishing every pair, or pressing the exit key, frees the images and
 * cards, resets the board for the next entry and sets nextState; finishing also raises the
 * figureSkill of stars[selectedStar] within statCaps. stopAtSprites separately tests the
 * player against one group of spriteLayers sprites.
 */

    /**
     * The deal for the current board, read row by row into cellIds.
     */
    byte[] pairPattern;
    short[][] cellIds;
    boolean needsInit = true;
    boolean pendingMismatch = false;

    private void drawMakeupGame(Graphics g) {
        try {
            // A failed load is ignored and leaves the slot null, so the load is tried again on the
            // next frame.
            if (faceImage == null) {
                faceImage = Image.createImage("/res/face.png");
            }
            if (images[59] == null) {
                images[59] = Image.createImage("/res/59.png");
            }
            if (images[55] == null) {
                images[55] = Image.createImage("/res/55.png");
            }
        } catch (Exception err) {
        }

        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        // Tiles 32-pixel squares past the 240x320 screen edge. The source x cycles over three
        // frames of faceImage; for example, col 1 and row 1 give (1+1)%3*32 = 64.
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 11; row++) {
                MainCanvas.drawClippedSprite(g, faceImage, col * 32, row * 32, ((col + row) % 3) * 32, 0, 32, 32);
            }
        }

        g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        g.setColor(16777215);
        g.drawString("帮助", 0, 315, 36);
        g.drawString("返回", MainCanvas.SCREEN_WIDTH, 315, 40);

        // Builds a fresh board on the first frame and again after each exit or completion, because
        // both paths set needsInit back to true.
        if (needsInit) {
            cardSprites = new Sprite[3][4];
            cellIds = new short[3][4];
            int pairIndex = 0;
            // Any result other than 0, 1 or 2 falls through to the last layout.
            int pattern = MainCanvas.randomInRange(0, 3);
            if (pattern == 0) {
                // Each layout holds the ids 2 to 7 exactly twice, which gives six pairs over the
                // twelve cells.
                pairPattern = new byte[] {4, 7, 5, 2, 6, 3, 6, 2, 3, 7, 5, 4};
            } else if (pattern == 1) {
                pairPattern = new byte[] {3, 7, 3, 2, 4, 7, 5, 2, 4, 6, 5, 6};
            } else if (pattern == 2) {
                pairPattern = new byte[] {6, 7, 2, 7, 3, 3, 4, 5, 4, 2, 5, 6};
            } else {
                pairPattern = new byte[] {5, 4, 5, 3, 6, 7, 2, 4, 6, 2, 3, 7};
            }

            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    cardSprites[row][col] = new Sprite();
                    // Every card starts face down with frame set 59. Row 1, col 2 sits at x
                    // 40+64+30 = 134 and y 60+32+50 = 142.
                    cardSprites[row][col].init(new int[] {59, 1, 0, 40 + col * 32 + 30, 60 + row * 32 + 50});
                    cellIds[row][col] = pairPattern[pairIndex++];
                    cellStates[row][col] = 0;
                }
            }
            needsInit = false;
        }

        // Keys are ignored while a card is animating or a match or mismatch is pending. This keeps
        // cursorRow and cursorCol fixed while they still index the card being flipped.
        if (!flipping && !pendingMismatch && !pendingMatch) {
            if ((MainCanvas.pressedKeys & 2052L) != 0L) {
                cursorX -= 32;
                cursorCol--;
                // Stepping left from column 0 gives x = -7 and col = -1, which wrap to 121 and 3.
                if (cursorX < 25) {
                    cursorX = 121;
                }
                if (cursorCol < 0) {
                    cursorCol = 3;
                }
            } else if ((MainCanvas.pressedKeys & 8200L) != 0L) {
                cursorX += 32;
                cursorCol++;
                if (cursorX > 121) {
                    cursorX = 25;
                }
                if (cursorCol > 3) {
                    cursorCol = 0;
                }
            } else if ((MainCanvas.pressedKeys & 513L) != 0L) {
                cardCursorY -= 32;
                cursorRow--;
                if (cardCursorY < 30) {
                    cardCursorY = 94;
                }
                if (cursorRow < 0) {
                    cursorRow = 2;
                }
            } else if ((MainCanvas.pressedKeys & 32770L) != 0L) {
                cardCursorY += 32;
                cursorRow++;
                if (cardCursorY > 94) {
                    cardCursorY = 30;
                }
                if (cursorRow > 2) {
                    cursorRow = 0;
                }
            } else if ((MainCanvas.pressedKeys & 1052672L) != 0L) {
                // Matched cards can't be chosen. Choosing a card that is already face up starts a
                // flip back down.
                if (cellStates[cursorRow][cursorCol] != 2) {
                    flipping = true;
                    cardSprites[cursorRow][cursorCol].setAnimation(0);

                    // look for another face-up card to compare with
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 4; col++) {
                            // Looks for a face-up card other than the one chosen. If one is found,
                            // a mismatch is assumed until the ids are compared.
                            if (cellStates[row][col] == 1 && (row != cursorRow || col != cursorCol)) {
                                pendingMismatch = true;
                                matchRow = row;
                                matchCol = col;
                                // Equal ids turn the pending mismatch into a match, which is
                                // completed after the wait.
                                if (cellIds[row][col] == cellIds[cursorRow][cursorCol]) {
                                    pendingMismatch = false;
                                    pendingMatch = true;
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                // The exit key drops the cards and the three images, then resets the cursor, flags
                // and planIndex so that the next entry deals a new board.
                if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L) {
                    this.nextState = 1;
                    selectedStar = 0;
                    this.player.posX = 345;
                    this.player.posY = 118;
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 4; col++) {
                            cardSprites[row][col] = null;
                        }
                    }

                    faceImage = null;
                    images[59] = null;
                    images[55] = null;
                    System.gc();
                    needsInit = true;
                    pendingMatch = false;
                    pendingMismatch = false;
                    flipping = false;
                    cursorCol = 0;
                    cursorRow = 0;
                    cursorX = 25;
                    cardCursorY = 30;
                    this.planIndex = 0;
                    // Returns before the cards are drawn and before the completion check, since
                    // cardSprites now holds nulls.
                    return;
                } else if ((MainCanvas.pressedKeys & MainCanvas.KEY_LEFT_SOFT) != 0L) {
                    // Unlike exit, this path leaves the board intact and goes on drawing the
                    // frame.
                    this.nextState = 28;
                }
            }
        }

        if (flipping) {
            // A face-down card plays its flip frames and then shows its id's frame set and becomes
            // face up.
            if (cellStates[cursorRow][cursorCol] == 0) {
                if (cardSprites[cursorRow][cursorCol].isLastFrame()) {
                    cardSprites[cursorRow][cursorCol].setAnimation(cellIds[cursorRow][cursorCol]);
                    cellStates[cursorRow][cursorCol] = 1;
                    flipping = false;
                } else {
                    cardSprites[cursorRow][cursorCol].update();
                }
            } else if (cellStates[cursorRow][cursorCol] == 1) {
                if (cardSprites[cursorRow][cursorCol].isLastFrame()) {
                    cardSprites[cursorRow][cursorCol].setAnimation(1);
                    cellStates[cursorRow][cursorCol] = 0;
                    flipping = false;
                } else {
                    cardSprites[cursorRow][cursorCol].update();
                }
            }
        } else if (!flipping) {
            if (pendingMatch) {
                waitFrames++;
                // After 5 waiting frames, both cards are marked matched and keep showing their
                // id's frame set.
                if (waitFrames == 5) {
                    cellStates[cursorRow][cursorCol] = 2;
                    cardSprites[cursorRow][cursorCol].setAnimation(cellIds[cursorRow][cursorCol]);
                    cellStates[matchRow][matchCol] = 2;
                    cardSprites[matchRow][matchCol].setAnimation(cellIds[matchRow][matchCol]);
                    pendingMatch = false;
                    waitFrames = 0;
                }
            } else if (pendingMismatch) {
                waitFrames++;
                if (waitFrames == 5) {
                    // The reset starts only when both cards are still face up.
                    if (cellStates[cursorRow][cursorCol] == 1 && cellStates[matchRow][matchCol] == 1) {
                        cardSprites[cursorRow][cursorCol].setAnimation(0);
                        cardSprites[matchRow][matchCol].setAnimation(0);
                        pairReset = true;
                        cellStates[cursorRow][cursorCol] = 0;
                        cellStates[matchRow][matchCol] = 0;
                    }
                    waitFrames = 0;
                }

                // Both cards play their flip frames on the same frames. Each one sets its own done
                // flag on reaching the last frame, so they may finish on different frames.
                if (pairReset) {
                    if (cardSprites[matchRow][matchCol].isLastFrame()) {
                        cardSprites[matchRow][matchCol].setAnimation(1);
                        matchCardDone = true;
                    } else {
                        cardSprites[matchRow][matchCol].update();
                    }

                    if (cardSprites[cursorRow][cursorCol].isLastFrame()) {
                        cardSprites[cursorRow][cursorCol].setAnimation(1);
                        cursorCardDone = true;
                    } else {
                        cardSprites[cursorRow][cursorCol].update();
                    }
                }

                // The mismatch clears only after both cards have finished turning back.
                if (matchCardDone && cursorCardDone) {
                    pendingMismatch = false;
                    waitFrames = 0;
                    pairReset = false;
                    matchCardDone = false;
                    cursorCardDone = false;
                }
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                cardSprites[row][col].render(cardSprites[row][col].posX, cardSprites[row][col].posY);
            }
        }

        g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        g.setColor(255, 242, 0);
        // The cursor box sits 30 pixels right of and 50 pixels below the cursor offsets; for
        // example, cursorX 57 draws at x 87.
        g.drawRect(this.cursorX + 30, this.cardCursorY + 50, 30, 30);

        // The board is complete only when all twelve cards are in state 2.
        boolean allMatched = true;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                if (cellStates[row][col] != 2) {
                    allMatched = false;
                    break;
                }
            }
        }

        if (allMatched) {
            if (noTrainingPassed) {
                noTrainingPassed = false;
            }

            this.nextState = 17;
            this.player.posX = 345;
            this.player.posY = 118;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    cardSprites[row][col] = null;
                }
            }

            faceImage = null;
            images[59] = null;
            images[55] = null;
            System.gc();
            needsInit = true;
            pendingMatch = false;
            pendingMismatch = false;
            flipping = false;
            cursorCol = 0;
            cursorRow = 0;
            cursorX = 25;
            cardCursorY = 30;
            // The reward applies only while figureSkill is below limit [2] and actingSkill + singingSkill
            // + figureSkill is below limit [3]. For example, planIndex 0 and figureSkill 3 against a limit
            // of 5 give 4.
            if (this.stars[selectedStar].figureSkill < statCaps[selectedStar][2]) {
                if (this.stars[selectedStar].actingSkill + this.stars[selectedStar].singingSkill + this.stars[selectedStar].figureSkill < statCaps[selectedStar][3]) {
                    statRaised = true;
                    this.stars[selectedStar].figureSkill += this.planIndex + 1;
                } else {
                    statRaised = false;
                }
            } else {
                statRaised = false;
            }
            // Keeps figureSkill from going past limit [2].
            if (this.stars[selectedStar].figureSkill > statCaps[selectedStar][2]) {
                this.stars[selectedStar].figureSkill = statCaps[selectedStar][2];
            }
            selectedStar = 0;
        }
    }

    /**
     * For each active sprite in the given group, other than the player, whose seqId is not 44 or 2
     * and that collides with the player, sets the player's stepX and stepY to 0. The spriteLayer
     * must be a valid index into spriteLayers.
     */
    private void stopAtSprites(int spriteLayer) {
        Sprite[] cellArr = spriteLayers[spriteLayer];
        int length = cellArr.length;

        for (int i = 0; i < length; i++) {
            Sprite cell = cellArr[i];
            if (cell.active && cell != this.player && this.player.collidesWith(cell) && cell.seqId != 44 && cell.seqId != 2) {
                this.player.stepX = 0;
                this.player.stepY = 0;
            }
        }
    }
/*
 * Runs the in-game world: it loads map, background and animation pages from bundled binary
 * resources, renders the sprite layers, HUD and weather particles each frame, and saves or
 * restores progress through the record store. The loaders fill the static tables mapData,
 * backgroundRows and animFrames. addSceneSprites then reads the mapData page chosen by currentLevel,
 * so currentLevel must be set before it runs. Drawing converts world positions to screen positions by
 * subtracting TileMap.cameraX/cameraY. saveState and loadState must write and read the exact same
 * byte layout in the same order.
 */


    int candidateCount = 0;
     /**
      * Sprites in shopSprites and active activeSlots are drawn at their raw positions, with no camera
      * offset. The category/categoryRow pair then selects one slot whose itemPrice is printed at (18,20);
      * for example category 3 with categoryRow 2 shows activeSlots[1].itemPrice. Pairs not listed, such
      * as category 0 with categoryRow 0, print nothing.
      */
     private void drawShopSprites(Graphics g)
    {
        for(int i=0;i<shopSprites.size();i++)
        {
            Sprite sprite = (Sprite) shopSprites.elementAt(i);
            sprite.render(sprite.posX,sprite.posY);
        }

        for (int i = 0; i < 16; i++) {
            if(activeSlots[i].active)
            {
                activeSlots[i].render(activeSlots[i].posX,activeSlots[i].posY);
                 g.fillRect(18,20,18,20);
            }
        }
        g.setColor(5,189,224);
        switch(category)
        {
            case 0:
                switch(categoryRow)
                {
                case 1:
                        drawNumber(18,20,activeSlots[13].itemPrice,g);
                break;
                case 2:
                        drawNumber(18,20,activeSlots[15].itemPrice,g);
                break;
                }
            break;
            case 1:
                switch(categoryRow)
                {
                case 0:
                    drawNumber(18,20,activeSlots[0].itemPrice,g);
                break;
                case 1:
                    drawNumber(18,20,activeSlots[4].itemPrice,g);
                break;
                case 2:
                     drawNumber(18,20,activeSlots[5].itemPrice,g);
                break;
                case 3:
                     drawNumber(18,20,activeSlots[6].itemPrice,g);
                break;
                }
            break;
            case 2:
                switch(categoryRow)
                {
                    case 0:
                        drawNumber(18,20,activeSlots[11].itemPrice,g);
                    break;

                    case 1:
                        drawNumber(18,20,activeSlots[12].itemPrice,g);
                    break;
                }
            break;
            case 3:
                switch(categoryRow)
                {
                    case 0:
                        drawNumber(18,20,activeSlots[2].itemPrice,g);
                    break;
                    case 1:
                        drawNumber(18,20,activeSlots[3].itemPrice,g);
                    break;
                    case 2:
                        drawNumber(18,20,activeSlots[1].itemPrice,g);
                    break;
                }
            break;
            case 4:
                switch(categoryRow)
                {
                    case 0:
                        drawNumber(18,20,activeSlots[8].itemPrice,g);
                    break;
                    case 1:
                        drawNumber(18,20,activeSlots[10].itemPrice,g);
                    break;
                    case 2:
                        drawNumber(18,20,activeSlots[9].itemPrice,g);
                    break;
                    case 3:
                        drawNumber(18,20,activeSlots[7].itemPrice,g);
                    break;
                }
            break;
        }
    }

     /**
      * Layers are drawn in index order, so higher layers cover lower ones. Only layer 2 is
      * depth-sorted by posY first, so its sprites further down the screen are painted over those
      * above them. Sprites with seqId 44 are drawn only while enabled.
      */
     private void drawSprites(Graphics g)
    {
        g.setClip(0,0,MainCanvas.SCREEN_WIDTH,MainCanvas.SCREEN_HEIGHT);
            sortSprites(0,spriteLayers[2].length-1,spriteLayers[2]);
            for (int i = 0; i < spriteLayers.length; i++) {
                for (int j = 0; j < spriteLayers[i].length; j++) {
                    Sprite sprite = spriteLayers[i][j];
                    if(sprite.active&&(sprite.seqId!=44||sprite.enabled))
                    {
                        g.setClip(0,0,MainCanvas.SCREEN_WIDTH,MainCanvas.SCREEN_HEIGHT);
                        sprite.render(sprite.posX-TileMap.cameraX,sprite.posY-TileMap.cameraY);
                    }
                }
            }
    }
/**
 * Quicksort over zdp[i..j] by ascending posY, using the last element as pivot. A null array or a
 * range of one or fewer elements returns at once.
 */
public void sortSprites(int i, int j,Sprite zdp[])
	{

		if (zdp==null||j <= i)//退出条件
			return;
		int q = i-1;
		int p = j;
		while (true)
		{
			short tmp = zdp[j].posY;//枢轴
			// Always stops by index j at the latest, because zdp[j].posY equals the pivot.
			while (zdp[++q].posY < tmp)
				;

			while (tmp < zdp[--p].posY && p != i)//检查p!=i
			;

			if (q < p)
			{
				// Elements with equal posY are left in place, which saves a swap but does not keep
				// equal keys in a fixed order.
				if (zdp[q].posY != zdp[p].posY) {
					Sprite temp = zdp[q];
					zdp[q] = zdp[p];
					zdp[p] = temp;

				}

			}
			else
			{
				// The pointers have crossed, so q is the pivot's final spot. For example, posY
				// {30,10,20} with pivot 20: q stops at 0 and p at 1, they are swapped to
				// {10,30,20}, then q stops at 1 and p at 0, and the pivot moves to give
				// {10,20,30}.
				if (zdp[q].posY != zdp[j].posY) {
					Sprite temp = zdp[q];
					zdp[q] = zdp[j];
					zdp[j] = temp;
				}

				sortSprites(i, q - 1,zdp);
				sortSprites(q + 1, j,zdp);
				return;
			}
		}

	 }

    /**
     * Layout: a short page count, then that many short offsets, which this loop reads to advance
     * the stream. Then for each page comes a short record count and length-prefixed records. The
     * loop fills pages 0..pageCount-2, so the last mapData page stays null.
     */
    private final void loadWorldScene() {
        mapData = null;
        System.gc();
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(

        		"/res/worldscene.bin"));
        try {
            short pageCount = MainCanvas.readShort(is);
            int[] offsets = new int[pageCount];
            for (int i = 0; i < pageCount; i++) {
                offsets[i] = MainCanvas.readShort(is);
            }
            mapData = new int[pageCount][][];
            for (int i = 0; i < pageCount - 1; i++) {
                short recordCount = MainCanvas.readShort(is);
                mapData[i] = new int[recordCount][];
                for (int j = 0; j < recordCount; j++) {
                    // Each record starts with one unsigned length byte, as returned by is.read(),
                    // followed by that many bytes.
                    byte[] segment = new byte[(is.read())];
                    is.readFully(segment);
                    byte extraLength = segment[3];
                    // Unpacked as ints: [0..2] from bytes 0..2, [3] and [4] from the shorts at
                    // bytes 4..7, [5..8] from bytes 8..11, and [9..] from the segment[3] trailing
                    // bytes. For example, segment[3]=2 gives an 11-int entry. Bytes are
                    // sign-extended when copied.
                    mapData[i][j] = new int[9 + extraLength];
                    mapData[i][j][0] = segment[0];
                    mapData[i][j][1] = segment[1];
                    mapData[i][j][2] = segment[2];
                    int pos = 4;
                    for (int m = 3; m < 5; m++) {
                        mapData[i][j][m] = MainCanvas.readShortAt(segment, pos);
                        pos += 2;
                    }
                    for (int m = 0; m < 4; m++) {
                        mapData[i][j][5 + m] = segment[pos++];
                    }
                    for (int m = 0; m < extraLength; m++) {
                        mapData[i][j][9 + m] = segment[pos];
                        pos++;
                    }
                }
            }
            is.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
            try { is.close(); } catch (IOException e2) { }
        }
    }

    /**
     * After the short page count come int end offsets, so page 0 is offsets[0] bytes long and page
     * i is offsets[i]-offsets[i-1] bytes. For example, offsets {100,250} give pages of 100 and 150
     * bytes, read back to back.
     */
    private final void loadWorldMaps() {
        backgroundRows = null;
        System.gc();
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(

        		"/res/worldpf.bin"));
        try {
            short pageCount = MainCanvas.readShort(is);
            int[] offsets = new int[pageCount];
            for (int i = 0; i < pageCount; i++) {
                offsets[i] = MainCanvas.readInt(is);
            }
            backgroundRows = new byte[pageCount][];
            for (int i = 0; i < pageCount; i++) {
                if (i == 0) {
                    backgroundRows[i] = new byte[(offsets[i])];
                    is.readFully(backgroundRows[i]);
                } else {
                    int size = offsets[i] - offsets[i - 1];
                    backgroundRows[i] = new byte[(size)];
                    is.readFully(backgroundRows[i]);
                }
            }
            is.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
            try { is.close(); } catch (IOException e2) { }
        }
    }

    /**
     * Uses the same cumulative-offset layout as loadWorldMaps. Each page's first short is its
     * animation type, and the page is handed to Sprite.loadAnimation with its index as soon as it
     * is read, so registration follows page order.
     */
    private final void loadWorldAnim() {
        animFrames = null;
        System.gc();
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(

        		"/res/worldanim.bin"));
        try {
            short pageCount = MainCanvas.readShort(is);
            int[] offsets = new int[pageCount];
            animFrames = new byte[pageCount][];

            for (int i = 0; i < pageCount; i++) {
                offsets[i] = MainCanvas.readInt(is);
            }
            for (int i = 0; i < pageCount; i++) {
                if (i == 0) {
                    animFrames[i] = new byte[(offsets[i])];
                    is.readFully(animFrames[i]);
                    short type = MainCanvas.readShortAt(animFrames[i], 0);
                    Sprite.loadAnimation(animFrames[i], type, i);
                } else {
                    int size = offsets[i] - offsets[i - 1];
                    animFrames[i] = new byte[(size)];
                    is.readFully(animFrames[i]);
                    short type = MainCanvas.readShortAt(animFrames[i], 0);
                    Sprite.loadAnimation(animFrames[i], type, i);
                }
            }
            is.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
            try { is.close(); } catch (IOException e2) { }
        }
    }
    /**
     * Builds one Sprite per mapData entry of the current currentLevel page. Puts it in layer 1 for seqId 0
     * frame 3, seqId 1 frames 10-12, 15 or 16, and seqId 3 frame 7, and in layer 2 for every other
     * entry.
     */
    private final void addSceneSprites() {
        for (int i = 0; i < mapData[currentLevel].length; i++) {
            Sprite sprite = new Sprite();
            sprite.init(mapData[currentLevel][i]);
            if (sprite.seqId == 0 && sprite.startFrame == 3||
            sprite.seqId == 1 && sprite.startFrame > 9 && sprite.startFrame < 13||
            sprite.seqId == 1 && (sprite.startFrame == 15 || sprite.startFrame == 16)||
            sprite.seqId == 3 && sprite.startFrame == 7) {
                placeInSlot(sprite, 1);
            } else placeInSlot(sprite, 2);
        }
    }
    /**
     * On the first call, streakCount streaks are spaced 8 pixels apart horizontally. Because
     * Java's % keeps the sign, nextInt()%100 lies in -99..99, so start y lies within about ±316 of
     * cameraY and particleShapes lie in -5..5.
     */
    private void drawRain(Graphics g) {

        Random Z = new Random();
        if(!rainSeeded){
            for(int i=0; i<streakCount; i++){
                xs[i] = i*8;
                ys[i] = Z.nextInt()%100*MainCanvas.SCREEN_HEIGHT/100+TileMap.cameraY;
                speeds[i] = Math.abs(baseSpeed+Z.nextInt()%5);
                particleShapes[i] = (byte)(Z.nextInt()%6);
            }
            rainSeeded = true;
        }
        g.setColor(0xa7, 0xa7, 0xa7);

        // Particles move only while particlesMoving is set; otherwise they are redrawn in place.
        if(particlesMoving && windTimer<=1){
            windTimer = frameDelay + Z.nextInt()%80;
            windDir = Math.abs(Z.nextInt()%5);
        }
        for (int i = 0; i < streakCount; i++) {
            if(particlesMoving) {
                // Only flag 0 gives the short, slow streak (a 1-pixel diagonal moving 5 down and 3
                // left per frame). All other flag values move 7 down and 5 left and draw a (-5,+9)
                // line.
                if(particleShapes[i] == 0){
                    ys[i] += 5;
                    xs[i] -= 3;
                }
                else{
                    ys[i] += 7;
                    xs[i] -= 5;
                }
                // Wraps each particle into a screen-sized 240x320 window relative to the camera.
                // For example, a y offset of 322 becomes (322+320)%320 = 2.
                ys[i] = (ys[i]-TileMap.cameraY+MainCanvas.SCREEN_HEIGHT)%MainCanvas.SCREEN_HEIGHT+TileMap.cameraY;
                xs[i] = (xs[i]-TileMap.cameraX+MainCanvas.SCREEN_WIDTH)%MainCanvas.SCREEN_WIDTH+TileMap.cameraX;
                int t = Z.nextInt()%10;
                // t lies in -9..9, so only 9 increments, while any value below 2, including every
                // negative remainder, decrements. The result is then held between 0 and 5, with
                // anything above 5 set to 4.
                if(t >8) speeds[i]++;
                if(t <2) speeds[i]--;
                if(speeds[i] <0) speeds[i] = 0;
                if(speeds[i] >5) speeds[i] = 4;
            }

            if(particleShapes[i] == 0){
                g.setClip(0,0,MainCanvas.SCREEN_WIDTH,MainCanvas.SCREEN_HEIGHT);
                g.drawLine(xs[i]-TileMap.cameraX,ys[i]-TileMap.cameraY,xs[i]-TileMap.cameraX-1,ys[i]-TileMap.cameraY+1);
            }
            else {
                g.setClip(0,0,MainCanvas.SCREEN_WIDTH,MainCanvas.SCREEN_HEIGHT);
                g.drawLine(xs[i]-TileMap.cameraX,ys[i]-TileMap.cameraY,xs[i]-TileMap.cameraX-5,ys[i]-TileMap.cameraY+9);
            }
        }
    }

    /**
     * speeds and particleShapes start in -1..1. Shapes that are nonzero draw single-pixel flakes, and shape 0
     * draws a 1x1 drawRect, which covers a 2x2 block.
     */
    private void drawSnow(Graphics g) {
        Random Z = new Random();
        if(!snowSeeded){
            for (int i = 0; i < capacity; i++) {
                xs[i] = Z.nextInt()%100*MainCanvas.SCREEN_WIDTH/100 + TileMap.cameraX;
                ys[i] = Z.nextInt()%100*MainCanvas.SCREEN_HEIGHT/100 + TileMap.cameraY;
                speeds[i] = Z.nextInt()%2;
                particleShapes[i] = (byte) (Z.nextInt()%2);
            }
            snowSeeded = true;
        }

        g.setColor(0xffffff);
        if(particlesMoving)
        {
            // windDir is rerolled until it is nonzero, so the wind is always -1 or +1.
            if(windTimer<=1){
		windTimer = frameDelay + Z.nextInt()%8;
		windDir = Z.nextInt()%2;
		while(windDir == 0)windDir = Z.nextInt()%2;
            }
            else
		windTimer--;
        }
        for (int i = 0; i < capacity; i++) {
            if(particlesMoving) {
                xs[i] += speeds[i];
                ys[i] ++;
                xs[i] = (xs[i]-TileMap.cameraX+MainCanvas.SCREEN_WIDTH)%MainCanvas.SCREEN_WIDTH + TileMap.cameraX;
                ys[i] = (ys[i]-TileMap.cameraY+MainCanvas.SCREEN_HEIGHT)%MainCanvas.SCREEN_HEIGHT + TileMap.cameraY;
                // When the timer has run out, each flake takes windDir as its horizontal speed. A
                // remainder of -7 to -9 (about 3 in 20 calls) instead gives it a random nonzero ±1
                // speed.
                if(windTimer <= 1) {
                    if(Z.nextInt()%10 < -6){
                        speeds[i] = Z.nextInt()%2;
                        while(speeds[i] == 0)speeds[i] = Z.nextInt()%2;
                    }else{
                        speeds[i] = windDir;
                    }
                }
            }
            if (particleShapes[i] != 0) {
                g.setClip(0,0,MainCanvas.SCREEN_WIDTH,MainCanvas.SCREEN_HEIGHT);
                g.drawLine(xs[i]-TileMap.cameraX,ys[i]-TileMap.cameraY,xs[i]-TileMap.cameraX,ys[i]-TileMap.cameraY);
            }
            else{
                g.setClip(0,0,MainCanvas.SCREEN_WIDTH,MainCanvas.SCREEN_HEIGHT);
                g.drawRect(xs[i]-TileMap.cameraX,ys[i]-TileMap.cameraY,1,1);
            }
        }
    }
    /**
     * Returns without changing anything if no record exists. It otherwise reads fields in exactly
     * the order saveState writes them; money is four big-endian bytes and each 16-bit value a
     * big-endian byte pair. For example, bytes 0x01,0x2C give 300. The high byte is cast to short
     * first, so a high byte of 0x80 or more gives a negative value.
     */
    public void loadState() {
        byte[] gameRecord = readRecord("DreamFLAG", 1);
        int m = 0;
        if (gameRecord == null)
            return;
        currentLevel = gameRecord[m++];
        money = (gameRecord[m++] << 24) | ((gameRecord[m++] & 0xff) << 16);
        money += ((gameRecord[m++] & 0xff) << 8);
        money += ((gameRecord[m++] & 0xff));
        // stage and starCount are single signed bytes, so they are restored only within -128..127.
        stage = gameRecord[m++];
        starCount = gameRecord[m++];
        dayCount = (gameRecord[m++] & 0xff) << 8;
        dayCount += (gameRecord[m++] & 0xff);
        player.posX = (short) ((gameRecord[m++] & 0xff) << 8);
        player.posX += (gameRecord[m++] & 0xff);
        player.posY = (short) ((gameRecord[m++] & 0xff) << 8);
        player.posY += (gameRecord[m++] & 0xff);
        TileMap.cameraX = (short) ((gameRecord[m++] & 0xff) << 8);
        TileMap.cameraX += (gameRecord[m++] & 0xff);
        TileMap.cameraY = (short) ((gameRecord[m++] & 0xff) << 8);
        TileMap.cameraY += (gameRecord[m++] & 0xff);
        nextMaleStyle = (short) ((gameRecord[m++] & 0xff) << 8);
        nextMaleStyle += (gameRecord[m++] & 0xff);
        nextFemaleStyle = (short) ((gameRecord[m++] & 0xff) << 8);
        nextFemaleStyle += (gameRecord[m++] & 0xff);
        if (gameRecord[m++] == 1)
            firstStreetVisit = true;
        else
            firstStreetVisit = false;

        if (gameRecord[m++] == 1)
            noTrainingPassed = true;
        else
            noTrainingPassed = false;

        for (int i = 0; i < starCount; i++) {
            stars[i] = new Sprite();

            stars[i].singingSkill = (short) ((gameRecord[m++] & 0xff) << 8);
            stars[i].singingSkill += (gameRecord[m++] & 0xff);
            stars[i].figureSkill = (short) ((gameRecord[m++] & 0xff) << 8);
            stars[i].figureSkill += (gameRecord[m++] & 0xff);
            stars[i].actingSkill = (short) ((gameRecord[m++] & 0xff) << 8);
            stars[i].actingSkill += (gameRecord[m++] & 0xff);
            stars[i].heightCm = (short) ((gameRecord[m++] & 0xff) << 8);
            stars[i].heightCm += (gameRecord[m++] & 0xff);
            stars[i].weightKg = (short) ((gameRecord[m++] & 0xff) << 8);
            stars[i].weightKg += (gameRecord[m++] & 0xff);
            stars[i].fameLevel = (short) ((gameRecord[m++] & 0xff) << 8);
            stars[i].fameLevel += (gameRecord[m++] & 0xff);
            // Relies on starNames and starProfiles having at least starCount entries; a star is male
            // only when starProfiles[i][5] is nonzero.
            stars[i].label = starNames[i];
            if (starProfiles[i][5] == 0L)
                stars[i].isMale = false;
            else
                stars[i].isMale = true;

            // Every child slot takes 6 bytes: an id byte, then frame, x and y when the id is
            // non-negative, or 5 skipped bytes otherwise. An empty slot keeps a blank Sprite.
            for (int j = 0; j < 16; j++) {
                byte id = gameRecord[m++];
                stars[i].children[j] = new Sprite();
                if (id >= 0) {

                    short frame = gameRecord[m++];
                    stars[i].children[j].posX = (short) ((gameRecord[m++] & 0xff) << 8);
                    stars[i].children[j].posX += (gameRecord[m++] & 0xff);
                    stars[i].children[j].posY = (short) ((gameRecord[m++] & 0xff) << 8);
                    stars[i].children[j].posY += (gameRecord[m++] & 0xff);

                    Sprite item = new Sprite();
                    // Arranged like the first five ints of a mapData entry (id, frame, a zero
                    // third field, x, y), so init reads it the same way as a map record.
                    int[] spriteData ={id,frame,0,stars[i].children[j].posX,stars[i].children[j].posY};

                    item.init(spriteData);
                    item.active = true;
                    stars[i].children[j] = item;

                } else
                    m += 5;
            }
        }
        for(int i =0 ;i<6;i++)
            jobRows[i] = gameRecord[m++];

    }

    public boolean saveState() {
        // header, 108 bytes per item, 6 level steps
        int size = 23 + 108 * starCount + 6;
        byte[] gameRecord = new byte[size];
        int m = 0;
        gameRecord[m++] = (byte) currentLevel;
        gameRecord[m++] = (byte) (money >> 24);
        gameRecord[m++] = (byte) (money >> 16);
        gameRecord[m++] = (byte) (money >> 8);
        gameRecord[m++] = (byte) money;
        gameRecord[m++] = (byte) stage;
        gameRecord[m++] = (byte) starCount;
        gameRecord[m++] = (byte) (dayCount >> 8);
        gameRecord[m++] = (byte) dayCount;
        gameRecord[m++] = (byte) (player.posX >> 8);
        gameRecord[m++] = (byte) (player.posX);
        gameRecord[m++] = (byte) (player.posY >> 8);
        gameRecord[m++] = (byte) (player.posY);
        gameRecord[m++] = (byte) (TileMap.cameraX >> 8);
        gameRecord[m++] = (byte) (TileMap.cameraX);
        gameRecord[m++] = (byte) (TileMap.cameraY >> 8);
        gameRecord[m++] = (byte) (TileMap.cameraY);
        gameRecord[m++] = (byte) (nextMaleStyle >> 8);
        gameRecord[m++] = (byte) (nextMaleStyle);
        gameRecord[m++] = (byte) (nextFemaleStyle >> 8);
        gameRecord[m++] = (byte) (nextFemaleStyle);
        if (firstStreetVisit)
            gameRecord[m++] = 1;
        else
            gameRecord[m++] = 0;
        if (noTrainingPassed)
            gameRecord[m++] = 1;
        else
            gameRecord[m++] = 0;
        for (int i = 0; i < starCount; i++) {
            gameRecord[m++] = (byte) (stars[i].singingSkill >> 8);
            gameRecord[m++] = (byte) (stars[i].singingSkill);
            gameRecord[m++] = (byte) (stars[i].figureSkill >> 8);
            gameRecord[m++] = (byte) (stars[i].figureSkill);
            gameRecord[m++] = (byte) (stars[i].actingSkill >> 8);
            gameRecord[m++] = (byte) (stars[i].actingSkill);
            gameRecord[m++] = (byte) (stars[i].heightCm >> 8);
            gameRecord[m++] = (byte) (stars[i].heightCm);
            gameRecord[m++] = (byte) (stars[i].weightKg >> 8);
            gameRecord[m++] = (byte) (stars[i].weightKg);
            gameRecord[m++] = (byte) (stars[i].fameLevel >> 8);
            gameRecord[m++] = (byte) (stars[i].fameLevel);

            for (int j = 0; j < 16; j++) {
                // A negative seqId marks an empty slot; its five data bytes are skipped and stay
                // zero in the new array.
                gameRecord[m++] = (byte) (stars[i].children[j].seqId);

                if (stars[i].children[j].seqId >= 0) {
                    gameRecord[m++] = (byte) (stars[i].children[j].startFrame);
                    gameRecord[m++] = (byte) (stars[i].children[j].posX >> 8);
                    gameRecord[m++] = (byte) (stars[i].children[j].posX);
                    gameRecord[m++] = (byte) (stars[i].children[j].posY >> 8);
                    gameRecord[m++] = (byte) (stars[i].children[j].posY);

                } else
                    m += 5;
            }
        }
        for(int i =0 ;i<6;i++)
            gameRecord[m++] = (byte) (jobRows[i]);
        return writeRecord("DreamFLAG", 1, gameRecord, 0, size);
    }

     /**
      * Opens the store, creating it if needed, and appends empty records until addRecord returns
      * an id at least as large as recordId, so that setRecord has a record to overwrite. Any
      * exception is caught, the store is closed, and false tells the caller the write failed.
      */
     static boolean writeRecord(String recordName, int recordId, byte[] data, int byteNumber, int recordSize) {
        if (recordName == null || recordId <= 0)
            return false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if(rs.getNumRecords() < recordId){
                while(rs.addRecord(null, 0, 0)<recordId);
            }
            rs.setRecord(recordId, data,
                    byteNumber, recordSize);
            rs.closeRecordStore();

            rs = null;
            return true;
        } catch (Exception e) {
            try { rs.closeRecordStore(); } catch (Exception e2) { }
        }
        return false;
    }

     static byte[] readRecord(String recordName, int recordId) {
        byte[] data = null;
        if (recordName == null || recordId <= 0)
            return null;
        // Checks the store list first so that opening with createIfNecessary false is attempted
        // only when the store exists. A missing store, a missing record or any exception all give
        // null.
        String recordNames[] = RecordStore.listRecordStores();
        boolean found = false;
        if (recordNames != null)
            for (int i = 0; i < recordNames.length; i++)
                if (recordNames[i].compareTo(recordName) == 0) {
                    found = true;
                    break;
                }
        if (!found)
            return null;
         RecordStore rs = null;
         try
         {
             rs = RecordStore.openRecordStore(recordName, false);
             data = rs.getRecord(recordId);
             rs.closeRecordStore();

             rs = null;
         } catch (Exception e) {
             try { rs.closeRecordStore(); } catch (Exception e2) { }
         }
         return data;
    }
}
