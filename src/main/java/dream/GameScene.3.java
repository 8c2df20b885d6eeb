/*
 * Drives the loading steps of the game scene and draws its transition wipe. The constructor resets
 * the shared counters and initials, loads the digit and clothes images, and queues state 6.
 * loadStage rebuilds the player, the first outfit slot and the level map, then queues state 1.
 * loadSlotArt picks an outfit slot and fills the static items vector for the dressing screen,
 * queuing state 15 or falling back to 1. Steps hand over by writing nextState rather than calling
 * each other, and static fields such as gameState, itemCount, images, dresses and instance are
 * shared with other screens.
 */
package dream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {           
	private Image digitsImage;
    private Image maxNumImage;     
    Sprite animator = new Sprite();
    private Sprite heldSprite;                  
    private Image  clothesImage;                
    
    private int passedKey = 0;
    private int category = 0; 

    public static byte gameState;
    public static Image[] images;       
    private static byte defaultKind;      
    private static int itemCount;     
    /**
     * Used only for the starting value of difficulty2, where integer division gives -35 / 15 = -2.
     */
    private static final byte SIZE_MARK = 35;      

    /**
     * Three-character buffers that the constructor resets to "AAA".
     */
    public char[] charBuffer = new char[3];        
    public char[] initials = new char[3];            

    private static boolean dirty2;    
    /**
     * Holds the 16 child sprites of the outfit chosen by loadSlotArt; it stores references to
     * those children, so changes through either array reach the same sprites.
     */
    public Sprite[] activeSlots = new Sprite[16];    
    /**
     * Index into dresses of the slot that loadSlotArt selected last.
     */
    private static int currentIndex;   
    
    /**
     * Each successful loadSlotArt call appends six sprites here before sortItemsByType may reorder
     * them.
     */
    private static Vector items;

    // sprite count of each layer in cells2
    private static byte[] arraySizes = {1, 50, 82};
    /**
     * One row per entry of arraySizes; loadStage walks row i up to arraySizes[i], so each row must
     * hold at least that many sprites before loadStage runs.
     */
    private static Sprite[][] cells2 = new Sprite[arraySizes.length][];
    
    private short loadStep = 0; 
    private Sprite player = null;  
    private static Image backgroundImage;   
    /**
     * Up to 11 outfit slots; code walks entries 0 through itemCount - 1, and entry 0 is built by
     * the first loadStage.
     */
    private Sprite[] dresses = new Sprite[11];     

    
    public boolean paused = false;     
    public boolean drawing = false;  
    private static boolean dialogVisible; 
    private boolean justInit = false; 
    private int frameTicks = 0;  
    private int pendingKind = -1;    
    private boolean firstTime2 = true; 
    /**
     * Starts at -2, so the check for 5 in loadStage is false until something else sets it; the
     * first type 1 stage sets it to 18.
     */
    private int difficulty2 = -SIZE_MARK / 15;
    
    public static int score; 
    private static int count;  
    public static int coins; 
    public static int bonus2;  
    /**
     * Starts at 2000, or 100000 when GameMenuScreen.unusedFlag is set, and gains another 100000
     * after the one-time save load in that mode.
     */
    private static long money; 
    
    public static GameScene instance;    
   
    
    private static TileMap audio; 
    
    
    public static final Font smallFont = Font.getFont(0,0,Font.SIZE_SMALL);   
    /**
     * Code of the step to run next: the constructor sets 6, loadStage sets 1, and loadSlotArt sets
     * 15 or 1.
     */
    private byte nextState = 0;     
    int delay = 0;
    private boolean busy2 = false; 
    boolean dirtyFlag = false;   

    private static final long[][] itemData;
    
    private static final String[] starNames;

    
    
    /**
     * Read by the constructor to size xs, ys, speeds and flags, so it must be set before a scene
     * is built; zero gives empty arrays.
     */
    static int capacity; 
    private int[] xs;    
    private int[] ys;    
    private int[] speeds;    
    private byte[] flags;  
    private boolean busy;
    private int drawn = 0;
    private boolean dirty;
    
   
    int baseSpeed;
    private int frameDelay;    
    
    
    /**
     * Resets the static score and progress counters, so building a new scene also clears values
     * other screens read through the static fields.
     */
    public GameScene() {
        gameState = 0;
        count = 0;
        itemCount = 1;
        loadStep = 0;
        
        coins = 0;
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
        flags = new byte[capacity];
        busy = false;
        dirty=false;
       
        baseSpeed = 3;
        frameDelay = 20;
        
        instance = this;
   	  
        audio = new TileMap();
        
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
       
        heldSprite = new Sprite();
        
        
        // The first step this scene asks for after construction.
        nextState = (byte) 6;  

    }
	
    /**
     * type selects the player start: 0 places it at (76, 454) with animation 5, 1 at (26, 140)
     * with animation 6, and any other value keeps the previous player.
     */
    private void loadStage(int type) {
        Sprite sprite; 
        // Stops every pooled sprite in cells2 before the new stage adds its own.
        for (int i = arraySizes.length - 1; i >= 0; i--) {
            for (int j = arraySizes[i] - 1; j >= 0; j--) {
                cells2[i][j].isAnimating = false;
            }
        }
        System.gc();
        frameTicks = 0;
        // The same gameState picks the music here and the level map further down.
        if (gameState == 0) {
            GameMenuScreen.playTrack(0);
        } else if (gameState == 1) {
            GameMenuScreen.playTrack(1);
        }
        if (type == 0) {
            player = null;
            player = new Sprite();
            player.init(new int[] { defaultKind, 4, 0, 0, 0 });
            player.flipFlags = 1;
            player.setAnimation(5);
            player.posX = 76;
            player.posY = 454;
            placeInSlot(player, 2);
        } else if (type == 1) {
            player = null;
            player = new Sprite();
            player.init(new int[] { defaultKind, 4, 0, 0, 0 });
            player.posX = 26;
            player.posY = 140;
            player.flipFlags = 3;
            player.setAnimation(6);
            placeInSlot(player, 2);
        }
        // Only runs while slot 0 is empty, so later calls keep the existing first outfit and its
        // timings.
        if (dresses[0] == null) {
            score = 1;
            dresses[0] = new Sprite();
            if (!GameMenuScreen.unusedFlag) {
                money = 2000L;
                dresses[0].elapsed = itemData[0][2];
                dresses[0].updateTime = itemData[0][3];
                dresses[0].frameTime = itemData[0][4];
            } else {
                money = 100000L;
                dresses[0].elapsed = 50L;
                dresses[0].updateTime = 50L;
                dresses[0].frameTime = 50L;
            }
            dresses[0].lastTime = itemData[0][0];
            dresses[0].startTime = itemData[0][1];
            dresses[0].label = starNames[0];
            dresses[0].autoUpdate = false;
            // Sixteen children match the size of activeSlots; child 14 is then replaced by a
            // preset sprite that starts animating.
            for (int i = 0; i < 16; i++) {
                dresses[0].children[i] = new Sprite();
            }
            sprite = new Sprite();
            sprite.init(new int[] { 17, 0, 0, 152, 191 });
            sprite.lastAnim = 11;
            sprite.isAnimating = true;
            dresses[0].children[14] = sprite;
        }
        // loadState runs only once because SaveData.loaded is set afterwards; justInit then makes
        // the camera block below skip this first pass.
        if (!SaveData.loaded) {
            loadState();
            justInit = true;
            SaveData.loaded = true;
            if (GameMenuScreen.unusedFlag) {
                money += 100000L;
                // Every dresses entry below itemCount must be non-null at this point or this loop
                // fails.
                for (int i = 0; i < itemCount; i++) {
                    dresses[i].elapsed = 50L;
                    dresses[i].updateTime = 50L;
                    dresses[i].frameTime = 50L;
                }
            }
        } else {
            justInit = false;
        }	
        // load the map of the current level
        TileMap.reset();
    	TileMap.loadLevel(gameState);
    	
            if (!justInit) {
                if (type == 1) {
                    // Random.nextInt can be negative, so this remainder lies between -2 and 2.
                    pendingKind = new Random().nextInt() % 3;
                   
                   
                    // Keeps the player 120 pixels from the left edge, e.g. posX 200 gives cameraX
                    // 80, while posX 26 leaves the camera at 0.
                    if (player.posX > 120) {
                        TileMap.cameraX = player.posX - 120;
                    } else {
                        TileMap.cameraX = 0;
                    }
                    TileMap.cameraY = 0;
                    if (difficulty2 == 5) {
                      
                        dialogVisible = true;
                    }
                    // The first type 1 stage always shows the dialog and moves difficulty2 to 18,
                    // so this block runs once per scene object.
                    if (firstTime2) {
                      
                        
                        dialogVisible = true;
                        difficulty2 = 18;
                        firstTime2 = false;
                    }
                } else if (type == 0) {
                    pendingKind = 2;
                    TileMap.cameraX = 0;
                    // Shows the bottom 320 pixels of the map, e.g. 30 rows of 16 pixels give
                    // cameraY 480 - 320 = 160.
                    TileMap.cameraY = TileMap.mapRows * TileMap.tileHeight - 320;
                }
            }
        // Scene sprites are added only after the map is loaded, and sortItemsByType then orders
        // the collection.
        addButtons();

        
        sortItemsByType();
        nextState = (byte) 1;
    }

    /**
     * Selects the current outfit slot and loads the images and sprites of the dressing screen.
     */
    private void loadSlotArt(Graphics graphics) {
        // dirty2 decides which slots qualify: when false the first slot with autoUpdate false is
        // chosen, when true the first slot with autoUpdate true.
        if (!dirty2) {
            int i;
            for (i = 0; i < itemCount; i++) {
                if (dresses[i] != null && !dresses[i].autoUpdate) {
                    currentIndex = i;
                    for (int j = 0; j < 16; j++) {
                        activeSlots[j] = dresses[currentIndex].children[j];
                    }
                    player.posY = 90;
                    GameMenuScreen.playTrack(2);
                    nextState = (byte) 15;
                    break;
                }
            }
            // No matching slot: fall back to state 1 and return without loading any art.
            if (i == itemCount) {
                nextState = (byte) 1;
                return;
            }
        } else {
            int i;
            for (i = 0; i < itemCount; i++) {
                if (dresses[i] != null && dresses[i].autoUpdate) {
                    currentIndex = i;
                    for (int j = 0; j < 16; j++) {
                        activeSlots[j] = dresses[currentIndex].children[j];
                    }
                    player.posY = 90;
                    GameMenuScreen.playTrack(2);
                    nextState = (byte) 15;
                    break;
                }
            }
            // With no match, the track still starts and posY becomes 90, but the next check
            // overwrites nextState with 1 and returns.
            if (i == itemCount) {
                player.posY = 90;
                GameMenuScreen.playTrack(2);
                nextState = (byte) 15;
            }
            if (i == itemCount) {
                nextState = (byte) 1;
                return;
            }
        }

        // Counters for the dressing screen restart at zero for each selected slot.
        this.drawn = 0;
        this.category = 0;
        this.passedKey = 0;
       
       
        // backgroundImage is reloaded on every call, while images entries are loaded only when
        // null and so persist between calls; an exception stops the remaining additions, leaving
        // items with fewer than six new sprites.
        try {
            backgroundImage = Image.createImage(
            		"/res/bg_clothes.png"
            		);
            if(images[42] == null){            
            	images[42] = Image.createImage("/res/42.png");
            }
            	
            Sprite sprite = new Sprite();
            sprite.init(new int[] { 42, 6, 0, 2, 105 });
            items.addElement(sprite);
            
            sprite = new Sprite();
            if (dirty2) {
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
                
                // Covers 31 through 41; image 31 is also loaded by the dirty2 branch.
                for (int i = 31; i < 42; i++) {
                    if(images[i]==null)
                		images[i] = Image.createImage("/res/" + i + ".png");
                }
                
                if(images[48]==null)
                	images[48] = Image.createImage("/res/48.png");
             
                sprite.init(new int[] { 16, 0, 0, 152, 191 });
            }
            items.addElement(sprite);



            sprite = new Sprite();
            sprite.init(new int[] { 42, 0, 0, 30, 105 });
            items.addElement(sprite);
                     
            sprite = new Sprite();
            // The fourth sprite depends on dirty2 the same way as the second, using image 47 or 48
            // loaded above.
            if (dirty2) {
            	sprite.init(new int[] { 47, 0, 0, 150,255});
            } else {   
                sprite.init(new int[] { 48, 0, 0, 150, 245 });
            }
            items.addElement(sprite);
            
            sprite = new Sprite();
            sprite.init(new int[] { 42, 1, 0, 43, 83 });
            items.addElement(sprite);

            sprite = new Sprite();
            sprite.init(new int[] { 42, 9, 0, -50, 0 });
            items.addElement(sprite);

            
        } catch (Exception e) {
        }
    }
  

    /**
     * Adds the fixed sprites of the current level's scene.
     */
	private void addButtons() {
        // Positions here are level coordinates; every sprite goes into slot group 2 through
        // placeInSlot.
        if (gameState == 1) {
            Sprite sprite = new Sprite();
            sprite.init(new int[] { 49, 0, 0, 550, 186 });
            sprite.pendingAnim = 1;
            placeInSlot(sprite, 2);
            sprite = new Sprite();
            sprite.init(new int[] { 49, 0, 0, 300, 134 });
            sprite.pendingAnim = 2;
            placeInSlot(sprite, 2);

            sprite = new Sprite();
            sprite.init(new int[] { 52, 0, 0, 606, 136 });
            placeInSlot(sprite, 2);
            
            sprite = new Sprite();
            sprite.init(new int[] { 52, 0, 0, 206, 100 });
            sprite.setAnimation(4);
            sprite.pendingAnim = 2;
            placeInSlot(sprite, 2);
            
            
            sprite = new Sprite();
            sprite.init(new int[] { 52, 0, 0, 442, 100 });
            sprite.setAnimation(4);
            sprite.pendingAnim = 2;
            placeInSlot(sprite, 2);
            
            
            // With only one outfit slot the choice is forced to 6, so the first unlock sprite
            // always appears.
            int maxKey = GameMenuScreen.randomInRange(6, 8);
            sprite = new Sprite();
            if (itemCount == 1) {
                maxKey = 6;
            }
            // Limiting itemCount to below 11 keeps the lookup within the 11 slots of dresses; e.g.
            // itemCount 3 with maxKey 8 reads itemData[3][5] to choose between images 51 and 53.
            if ((maxKey == 6 || maxKey == 8) && itemCount < 11) {
                if (itemData[itemCount][5] != 0L) {
                    sprite.init(new int[] { 51, 0, 0, 601, 135 });
                } else {
                    sprite.init(new int[] { 53, 0, 0, 601, 188 });
                }
                // For the first slot the sprite is moved from its default spot to (70, 190).
                if (itemCount == 1) {
                    sprite.posX = 70;
                    sprite.posY = 190;
                }
            } else {
                sprite.init(new int[] { 52, 0, 0, 640, 180 });
            }
            placeInSlot(sprite, 2);
        } else if (gameState == 0) {
            // Start position is randomised each load, posX in 250..340 and posY in 80..130, with
            // hit padding only along x.
            Sprite sprite = new Sprite();
            sprite.init(new int[] { 53, 0, 0, 0, 0 });
            sprite.posX = (short) GameMenuScreen.randomInRange(250, 340);
            sprite.posY = (short) GameMenuScreen.randomInRange(80, 130);
            sprite.hitPadX = 2;
            sprite.hitPadY = 0;
            placeInSlot(sprite, 2);

            // The two extra sprites appear only once more than one outfit slot is in use.
            if (itemCount > 1) {
                sprite = new Sprite();
                sprite.init(new int[] { 51, 0, 0, 0, 0 });
                sprite.posX = (short) GameMenuScreen.randomInRange(300, 320);
                sprite.posY = (short) GameMenuScreen.randomInRange(290, 450);
                sprite.hitPadX = 0;
                sprite.hitPadY = 3;
                placeInSlot(sprite, 2);

                sprite = new Sprite();
                sprite.init(new int[] { 49, 0, 0, 202, 0 });
                sprite.posY = (short) GameMenuScreen.randomInRange(310, 330);
                sprite.pendingAnim = 2;
                sprite.hitPadX = 3;
                sprite.hitPadY = 0;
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
        g.setClip(0, 0, 240, 320);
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

}
