/*
 * Runs the in-game world: it loads map, background and animation pages from bundled binary
 * resources, renders the sprite layers, HUD and weather particles each frame, and saves or
 * restores progress through the record store. The loaders fill the static tables mapData,
 * backgroundRows and animFrames. sortItemsByType then reads the mapData page chosen by gameState,
 * so gameState must be set before it runs. Drawing converts world positions to screen positions by
 * subtracting TileMap.cameraX/cameraY. saveState and loadState must write and read the exact same
 * byte layout in the same order.
 */
package dream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameWorld {
    // one sprite array per layer
    private static Sprite[][] cells2 = new Sprite[layerTypes.length][];
    /**
     * Used as the page index into mapData by sortItemsByType, and is the first byte of the saved
     * record.
     */
    public static byte gameState;
    public static int score;
    private static Vector items;
    private static Image backgroundImage;
    private static long money;
    private int stage = -2;
    private static int itemCount;
    private short nextSerialA = 1;
    private short nextSerialB = 0;
     /**
      * HUD slots. drawHud reads all 16 of them and picks specific indices by category and buyStep,
      * so every entry must be non-null before drawing.
      */
     public Sprite[] activeSlots = new Sprite[16];
    private boolean active2 = true;
    private boolean busy2 = false;
    private boolean firstRun = true;
    private boolean firstTime2 = true;
     public byte blinkTick = 0;
    private Sprite player = null;
    /**
     * Holds at most 11 saved entries; loadState fills indices 0..itemCount-1, so a stored
     * itemCount above 11 cannot be restored.
     */
    private Sprite[] dresses = new Sprite[11];
     /**
      * Always saved and loaded as exactly six single bytes, so each value round-trips only within
      * -128..127.
      */
     private short[] levelStep = new short[]{6,9,12,15,18,21};
    static int capacity;
    /**
     * xs, ys, speeds and flags are shared by drawStars and drawSnow, so each effect overwrites the
     * other's particles. They must be allocated with at least initialEnergy and capacity entries
     * before either runs.
     */
    private int[] xs;
    private int[] ys;
    private int[] speeds;
    private boolean dirty;
    /**
     * busy and dirty make drawStars and drawSnow seed their particles only on the first call.
     */
    private boolean busy;
    int baseSpeed;
    static int initialEnergy;
    /**
     * Countdown used by drawSnow; when it reaches 1 or less it is reloaded from frameDelay plus a
     * random offset, and a new windDir is picked.
     */
    private int windTimer;
    private int windDir;
    private int frameDelay;
    private byte[] flags;
    static boolean musicEnabled;
     private static final String[] starNames;
    private static final long[][] itemData;
    Sprite animator = new Sprite();
    private static boolean ended;

    int candidateCount = 0;
    private int category = 0;
    private int buyStep = 0;
    private static int animFrame;
    boolean dirty3 = false;

    public static int mapData[][][];
    public static byte backgroundRows[][];
    public static byte animFrames[][];
     /**
      * Sprites in items and active activeSlots are drawn at their raw positions, with no camera
      * offset. The category/buyStep pair then selects one slot whose zOrder is printed at (18,20);
      * for example category 3 with buyStep 2 shows activeSlots[1].zOrder. Pairs not listed, such
      * as category 0 with buyStep 0, print nothing.
      */
     private void drawHud(Graphics g)
    {
        for(int i=0;i<items.size();i++)
        {
            Sprite sprite = (Sprite) items.elementAt(i);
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
                switch(buyStep)
                {
                case 1:
                        drawNumber(18,20,activeSlots[13].zOrder,g);
                break;
                case 2:
                        drawNumber(18,20,activeSlots[15].zOrder,g);
                break;
                }
            break;
            case 1:
                switch(buyStep)
                {
                case 0:
                    drawNumber(18,20,activeSlots[0].zOrder,g);
                break;
                case 1:
                    drawNumber(18,20,activeSlots[4].zOrder,g);
                break;
                case 2:
                     drawNumber(18,20,activeSlots[5].zOrder,g);
                break;
                case 3:
                     drawNumber(18,20,activeSlots[6].zOrder,g);
                break;
                }
            break;
            case 2:
                switch(buyStep)
                {
                    case 0:
                        drawNumber(18,20,activeSlots[11].zOrder,g);
                    break;

                    case 1:
                        drawNumber(18,20,activeSlots[12].zOrder,g);
                    break;
                }
            break;
            case 3:
                switch(buyStep)
                {
                    case 0:
                        drawNumber(18,20,activeSlots[2].zOrder,g);
                    break;
                    case 1:
                        drawNumber(18,20,activeSlots[3].zOrder,g);
                    break;
                    case 2:
                        drawNumber(18,20,activeSlots[1].zOrder,g);
                    break;
                }
            break;
            case 4:
                switch(buyStep)
                {
                    case 0:
                        drawNumber(18,20,activeSlots[8].zOrder,g);
                    break;
                    case 1:
                        drawNumber(18,20,activeSlots[10].zOrder,g);
                    break;
                    case 2:
                        drawNumber(18,20,activeSlots[9].zOrder,g);
                    break;
                    case 3:
                        drawNumber(18,20,activeSlots[7].zOrder,g);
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
        int drawnCount =0;
        g.setClip(0,0,240,320);
            sortSprites(0,cells2[2].length-1,cells2[2]);
            for (int i = 0; i < cells2.length; i++) {
                drawnCount =0;
                for (int j = 0; j < cells2[i].length; j++) {
                    Sprite sprite = cells2[i][j];
                    if(sprite.active&&(sprite.seqId!=44||sprite.enabled))
                    {
                        drawnCount++;
                        g.setClip(0,0,240,320);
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
        InputStream is = getClass().getResourceAsStream(

        		"/res/worldscene.bin");
        try {
            short pageCount = ByteReader.readShort(is);
            int[] offsets = new int[pageCount];
            for (int i = 0; i < pageCount; i++) {
                offsets[i] = ByteReader.readShort(is);
            }
            mapData = new int[pageCount][][];
            for (int i = 0; i < pageCount - 1; i++) {
                short sum = ByteReader.readShort(is);
                mapData[i] = new int[sum][];
                for (int j = 0; j < sum; j++) {
                    // Each record starts with one unsigned length byte, as returned by is.read(),
                    // followed by that many bytes.
                    byte[] segment = new byte[(is.read())];
                    is.read(segment);
                    byte unicodeLength = segment[3];
                    // Unpacked as ints: [0..2] from bytes 0..2, [3] and [4] from the shorts at
                    // bytes 4..7, [5..8] from bytes 8..11, and [9..] from the segment[3] trailing
                    // bytes. For example, segment[3]=2 gives an 11-int entry. Bytes are
                    // sign-extended when copied.
                    mapData[i][j] = new int[9 + unicodeLength];
                    mapData[i][j][0] = segment[0];
                    mapData[i][j][1] = segment[1];
                    mapData[i][j][2] = segment[2];
                    int pos = 4;
                    for (int m = 3; m < 5; m++) {
                        mapData[i][j][m] = ByteReader.readShortAt(segment, pos);
                        pos += 2;
                    }
                    for (int m = 0; m < 4; m++) {
                        mapData[i][j][5 + m] = segment[pos++];
                    }
                    for (int m = 0; m < unicodeLength; m++) {
                        mapData[i][j][9 + m] = segment[pos];
                        pos++;
                    }
                }
            }
            is.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * After the short page count come int end offsets, so page 0 is offsets[0] bytes long and page
     * i is offsets[i]-offsets[i-1] bytes. For example, offsets {100,250} give pages of 100 and 150
     * bytes, read back to back.
     */
    private final void loadWorldFlags() {
        backgroundRows = null;
        System.gc();
        InputStream is = getClass().getResourceAsStream(

        		"/res/worldpf.bin");
        try {
            short pageCount = ByteReader.readShort(is);
            int[] offsets = new int[pageCount];
            for (int i = 0; i < pageCount; i++) {
                offsets[i] = ByteReader.readInt(is);
            }
            backgroundRows = new byte[pageCount][];
            for (int i = 0; i < pageCount; i++) {
                if (i == 0) {
                    backgroundRows[i] = new byte[(offsets[i])];
                    is.read(backgroundRows[i]);
                } else {
                    int size = offsets[i] - offsets[i - 1];
                    backgroundRows[i] = new byte[(size)];
                    is.read(backgroundRows[i]);
                }
            }
            is.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same cumulative-offset layout as loadWorldFlags. Each page's first short is its
     * animation type, and the page is handed to Sprite.loadAnimation with its index as soon as it
     * is read, so registration follows page order.
     */
    private final void loadWorldAnim() {
        animFrames = null;
        System.gc();
        InputStream is = getClass().getResourceAsStream(

        		"/res/worldanim.bin");
        try {
            short pageCount = ByteReader.readShort(is);
            int[] offsets = new int[pageCount];
            animFrames = new byte[pageCount][];

            for (int i = 0; i < pageCount; i++) {
                offsets[i] = ByteReader.readInt(is);
            }
            for (int i = 0; i < pageCount; i++) {
                if (i == 0) {
                    animFrames[i] = new byte[(offsets[i])];
                    is.read(animFrames[i]);
                    short type = ByteReader.readShortAt(animFrames[i], 0);
                    Sprite.loadAnimation(animFrames[i], type, i);
                } else {
                    int size = offsets[i] - offsets[i - 1];
                    animFrames[i] = new byte[(size)];
                    is.read(animFrames[i]);
                    short type = ByteReader.readShortAt(animFrames[i], 0);
                    Sprite.loadAnimation(animFrames[i], type, i);
                }
            }
            is.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds one Sprite per mapData entry of the current gameState page. Passes slot 1 for seqId 0
     * frame 3, seqId 1 frames 10-12, 15 or 16, and seqId 3 frame 7, and slot 2 for every other
     * entry.
     */
    private final void sortItemsByType() {
        for (int i = 0; i < mapData[gameState].length; i++) {
            Sprite sprite = new Sprite();
            sprite.init(mapData[gameState][i]);
            if (sprite.seqId == 0 && sprite.startFrame == 3||
            sprite.seqId == 1 && sprite.startFrame > 9 && sprite.startFrame < 13||
            sprite.seqId == 1 && (sprite.startFrame == 15 || sprite.startFrame == 16)||
            sprite.seqId == 3 && sprite.startFrame == 7) {
                placeInSlot(sprite, 1);
            } else placeInSlot(sprite, 2);
        }
    }
    /**
     * On the first call, initialEnergy streaks are spaced 8 pixels apart horizontally. Because
     * Java's % keeps the sign, nextInt()%100 lies in -99..99, so start y lies within about ±316 of
     * cameraY and flags lie in -5..5.
     */
    private void drawStars(Graphics g) {

        Random Z = new Random();
        if(!busy){
            for(int i=0; i<initialEnergy; i++){
                xs[i] = i*8;
                ys[i] = Z.nextInt()%100*320/100+TileMap.cameraY;
                speeds[i] = Math.abs(baseSpeed+Z.nextInt()%5);
                flags[i] = (byte)(Z.nextInt()%6);
            }
            busy = true;
        }
        g.setColor(0xa7, 0xa7, 0xa7);

        // Particles move only while musicEnabled is set; otherwise they are redrawn in place.
        if(musicEnabled && windTimer<=1){
            windTimer = frameDelay + Z.nextInt()%80;
            windDir = Math.abs(Z.nextInt()%5);
        }
        for (int i = 0; i < initialEnergy; i++) {
            if(musicEnabled) {
                // Only flag 0 gives the short, slow streak (a 1-pixel diagonal moving 5 down and 3
                // left per frame). All other flag values move 7 down and 5 left and draw a (-5,+9)
                // line.
                if(flags[i] == 0){
                    ys[i] += 5;
                    xs[i] -= 3;
                }
                else{
                    ys[i] += 7;
                    xs[i] -= 5;
                }
                // Wraps each particle into a screen-sized 240x320 window relative to the camera.
                // For example, a y offset of 322 becomes (322+320)%320 = 2.
                ys[i] = (ys[i]-TileMap.cameraY+320)%320+TileMap.cameraY;
                xs[i] = (xs[i]-TileMap.cameraX+240)%240+TileMap.cameraX;
                int t = Z.nextInt()%10;
                // t lies in -9..9, so only 9 increments, while any value below 2, including every
                // negative remainder, decrements. The result is then held between 0 and 5, with
                // anything above 5 set to 4.
                if(t >8) speeds[i]++;
                if(t <2) speeds[i]--;
                if(speeds[i] <0) speeds[i] = 0;
                if(speeds[i] >5) speeds[i] = 4;
            }

            if(flags[i] == 0){
                g.setClip(0,0,240,320);
                g.drawLine(xs[i]-TileMap.cameraX,ys[i]-TileMap.cameraY,xs[i]-TileMap.cameraX-1,ys[i]-TileMap.cameraY+1);
            }
            else {
                g.setClip(0,0,240,320);
                g.drawLine(xs[i]-TileMap.cameraX,ys[i]-TileMap.cameraY,xs[i]-TileMap.cameraX-5,ys[i]-TileMap.cameraY+9);
            }
        }
    }

    /**
     * speeds and flags start in -1..1. Flags that are nonzero draw single-pixel flakes, and flag 0
     * draws a 1x1 drawRect, which covers a 2x2 block.
     */
    private void drawSnow(Graphics g) {
        Random Z = new Random();
        if(!dirty){
            for (int i = 0; i < capacity; i++) {
                xs[i] = Z.nextInt()%100*240/100 + TileMap.cameraX;
                ys[i] = Z.nextInt()%100*320/100 + TileMap.cameraY;
                speeds[i] = Z.nextInt()%2;
                flags[i] = (byte) (Z.nextInt()%2);
            }
            dirty = true;
        }

        g.setColor(0xffffff);
        if(musicEnabled)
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
            if(musicEnabled) {
                xs[i] += speeds[i];
                ys[i] ++;
                xs[i] = (xs[i]-TileMap.cameraX+240)%240 + TileMap.cameraX;
                ys[i] = (ys[i]-TileMap.cameraY+320)%320 + TileMap.cameraY;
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
            if (flags[i] != 0) {
                g.setClip(0,0,240,320);
                g.drawLine(xs[i]-TileMap.cameraX,ys[i]-TileMap.cameraY,xs[i]-TileMap.cameraX,ys[i]-TileMap.cameraY);
            }
            else{
                g.setClip(0,0,240,320);
                g.drawRect(xs[i]-TileMap.cameraX,ys[i]-TileMap.cameraY,1,1);
            }
        }
    }
    /**
     * Returns without changing anything if no record exists. It otherwise reads fields in exactly
     * the order saveState writes them; each 16-bit value is a big-endian byte pair. For example,
     * bytes 0x01,0x2C give 300. The high byte is cast to short first, so a high byte of 0x80 or
     * more gives a negative value.
     */
    public void loadState() {
        byte[] gameRecord = readRecord("DreamFLAG", 1);
        int m = 0;
        if (gameRecord == null)
            return;
        gameState = gameRecord[m++];
        money = (short) ((gameRecord[m++] & 0xff) << 8);
        money += ((gameRecord[m++] & 0xff));
        // stage and itemCount are single signed bytes, so they are restored only within -128..127.
        stage = (((gameRecord[m++])));
        itemCount = ((gameRecord[m++]));
        score = (gameRecord[m++] & 0xff) << 8;
        score += (gameRecord[m++] & 0xff);
        player.posX = (short) ((gameRecord[m++] & 0xff) << 8);
        player.posX += (gameRecord[m++] & 0xff);
        player.posY = (short) ((gameRecord[m++] & 0xff) << 8);
        player.posY += (gameRecord[m++] & 0xff);
        TileMap.cameraX = (short) ((gameRecord[m++] & 0xff) << 8);
        TileMap.cameraX += (gameRecord[m++] & 0xff);
        TileMap.cameraY = (short) ((gameRecord[m++] & 0xff) << 8);
        TileMap.cameraY += (gameRecord[m++] & 0xff);
        nextSerialB = (short) ((gameRecord[m++] & 0xff) << 8);
        nextSerialB += (gameRecord[m++] & 0xff);
        nextSerialA = (short) ((gameRecord[m++] & 0xff) << 8);
        nextSerialA += (gameRecord[m++] & 0xff);
        if (gameRecord[m++] == 1)
            firstTime2 = true;
        else
            firstTime2 = false;

        if (gameRecord[m++] == 1)
            firstRun = true;
        else
            firstRun = false;

        for (int i = 0; i < itemCount; i++) {
            dresses[i] = new Sprite();

            dresses[i].updateTime = (short) ((gameRecord[m++] & 0xff) << 8);
            dresses[i].updateTime += (gameRecord[m++] & 0xff);
            dresses[i].frameTime = (short) ((gameRecord[m++] & 0xff) << 8);
            dresses[i].frameTime += (gameRecord[m++] & 0xff);
            dresses[i].elapsed = (short) ((gameRecord[m++] & 0xff) << 8);
            dresses[i].elapsed += (gameRecord[m++] & 0xff);
            dresses[i].lastTime = (short) ((gameRecord[m++] & 0xff) << 8);
            dresses[i].lastTime += (gameRecord[m++] & 0xff);
            dresses[i].startTime = (short) ((gameRecord[m++] & 0xff) << 8);
            dresses[i].startTime += (gameRecord[m++] & 0xff);
            dresses[i].frameDuration = (short) ((gameRecord[m++] & 0xff) << 8);
            dresses[i].frameDuration += (gameRecord[m++] & 0xff);
            // Relies on starNames and itemData having at least itemCount entries; an item updates
            // automatically only when itemData[i][5] is nonzero.
            dresses[i].label = starNames[i];
            if (itemData[i][5] == 0L)
                dresses[i].autoUpdate = false;
            else
                dresses[i].autoUpdate = true;

            // Every child slot takes 6 bytes: an id byte, then frame, x and y when the id is
            // non-negative, or 5 skipped bytes otherwise. An empty slot keeps a blank Sprite.
            for (int j = 0; j < 16; j++) {
                byte id = (gameRecord[m++]);
                dresses[i].children[j] = new Sprite();
                if (id >= 0) {

                    short frame = (short) (gameRecord[m++]);
                    dresses[i].children[j].posX = (short) ((gameRecord[m++] & 0xff) << 8);
                    dresses[i].children[j].posX += (gameRecord[m++] & 0xff);
                    dresses[i].children[j].posY = (short) ((gameRecord[m++] & 0xff) << 8);
                    dresses[i].children[j].posY += (gameRecord[m++] & 0xff);

                    Sprite item = new Sprite();
                    // Arranged like the first five ints of a mapData entry (id, frame, a zero
                    // third field, x, y), so init reads it the same way as a map record.
                    int[] spriteData ={id,frame,0,dresses[i].children[j].posX,dresses[i].children[j].posY};

                    item.init(spriteData);
                    item.active = true;
                    dresses[i].children[j] = item;

                } else
                    m += 5;
            }
        }
        for(int i =0 ;i<6;i++)
            levelStep[i] = (short) gameRecord[m++];

    }

    public void saveState() {
        // header, 108 bytes per item, 6 level steps
        int size = 21 + 108 * itemCount + 6;
        byte[] gameRecord = new byte[size];
        int m = 0;
        gameRecord[m++] = (byte) gameState;
        gameRecord[m++] = (byte) (money >> 8);
        gameRecord[m++] = (byte) money;
        gameRecord[m++] = (byte) stage;
        gameRecord[m++] = (byte) itemCount;
        gameRecord[m++] = (byte) (score >> 8);
        gameRecord[m++] = (byte) score;
        gameRecord[m++] = (byte) (player.posX >> 8);
        gameRecord[m++] = (byte) (player.posX);
        gameRecord[m++] = (byte) (player.posY >> 8);
        gameRecord[m++] = (byte) (player.posY);
        gameRecord[m++] = (byte) (TileMap.cameraX >> 8);
        gameRecord[m++] = (byte) (TileMap.cameraX);
        gameRecord[m++] = (byte) (TileMap.cameraY >> 8);
        gameRecord[m++] = (byte) (TileMap.cameraY);
        gameRecord[m++] = (byte) (nextSerialB >> 8);
        gameRecord[m++] = (byte) (nextSerialB);
        gameRecord[m++] = (byte) (nextSerialA >> 8);
        gameRecord[m++] = (byte) (nextSerialA);
        if (firstTime2)
            gameRecord[m++] = (byte) 1;
        else
            gameRecord[m++] = (byte) 0;
        if (firstRun)
            gameRecord[m++] = (byte) 1;
        else
            gameRecord[m++] = (byte) 0;
        for (int i = 0; i < itemCount; i++) {
            gameRecord[m++] = (byte) (dresses[i].updateTime >> 8);
            gameRecord[m++] = (byte) (dresses[i].updateTime);
            gameRecord[m++] = (byte) (dresses[i].frameTime >> 8);
            gameRecord[m++] = (byte) (dresses[i].frameTime);
            gameRecord[m++] = (byte) (dresses[i].elapsed >> 8);
            gameRecord[m++] = (byte) (dresses[i].elapsed);
            gameRecord[m++] = (byte) (dresses[i].lastTime >> 8);
            gameRecord[m++] = (byte) (dresses[i].lastTime);
            gameRecord[m++] = (byte) (dresses[i].startTime >> 8);
            gameRecord[m++] = (byte) (dresses[i].startTime);
            gameRecord[m++] = (byte) (dresses[i].frameDuration >> 8);
            gameRecord[m++] = (byte) (dresses[i].frameDuration);

            for (int j = 0; j < 16; j++) {
                // A negative seqId marks an empty slot; its five data bytes are skipped and stay
                // zero in the new array.
                gameRecord[m++] = (byte) (dresses[i].children[j].seqId);

                if (dresses[i].children[j].seqId >= 0) {
                    gameRecord[m++] = (byte) (dresses[i].children[j].startFrame);
                    gameRecord[m++] = (byte) (dresses[i].children[j].posX >> 8);
                    gameRecord[m++] = (byte) (dresses[i].children[j].posX);
                    gameRecord[m++] = (byte) (dresses[i].children[j].posY >> 8);
                    gameRecord[m++] = (byte) (dresses[i].children[j].posY);

                } else
                    m += 5;
            }
        }
        for(int i =0 ;i<6;i++)
            gameRecord[m++] = (byte) (levelStep[i]);
        writeRecord("DreamFLAG", 1, gameRecord, 0, size);
    }

     /**
      * Opens the store, creating it if needed, and appends empty records until addRecord returns
      * an id at least as large as recordId, so that setRecord has a record to overwrite. Any
      * exception is caught and discarded, so the caller gets no sign that the write failed.
      */
     static void writeRecord(String recordName, int recordId, byte[] data, int byteNumber, int recordSize) {
        if (recordName == null || recordId <= 0)
            return;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            if(rs.getNumRecords() < recordId){
                int result = -1;
                while((result = rs.addRecord(null, 0, 0))<recordId);
            }
            rs.setRecord(recordId, data,
                    byteNumber, recordSize);
            rs.closeRecordStore();

            rs = null;
        } catch (Exception e) {
        }
        return;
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
         try
         {
             RecordStore rs = RecordStore.openRecordStore(recordName, false);
             data = rs.getRecord(recordId);
             rs.closeRecordStore();

             rs = null;
         } catch (Exception e) {
         }
         return data;
    }
}
