/*
 * Holds a layered tile map and draws it through an off-screen buffer that wraps around, so
 * scrolling only repaints the tiles that newly come into view. loadLevel parses a level's byte
 * array into tileLayers, sets the tile size, ensures a tileset, and sizes the buffer through
 * setViewport. followX and followY ease the camera toward a sprite, and draw compares the camera's
 * tile range with the range already cached. draw paints the newly exposed strips with
 * drawTileRange and then copies the visible window to the screen in up to four pieces. All state
 * is static and shared, so the constructor must run before loadLevelImage (which uses instance),
 * and loadLevel must run before draw; the stream helpers read big-endian values.
 */
package dream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
    /**
     * Map width in tiles; followX and getTile both use it, followX to compute the right-hand
     * camera limit and getTile to wrap columns.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Camera position in map pixels; it is the top-left of the 240x320 view and is kept within the
     * map by followX and followY.
     */
    public static int cameraX;
    public static int cameraY;
    public static Image tileset;
    /**
     * Number of tiles across one row of the tileset image; drawTile uses it to turn a tile index
     * into a source column and row.
     */
    public static int tilesPerRow;
    public static int tilesPerCol;
    /**
     * Tile indices indexed as [layer][row][col], filled row-major by loadLevel.
     */
    public static short[][][] tileLayers;
    /**
     * After loadLevel this is one less than the number of layers allocated in tileLayers, and
     * drawTileRange draws only that many layers.
     */
    public static int layerCount;
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Number of tile slots across and down the wrap-around buffer: the view size in tiles plus two
     * spare slots for partial tiles at the edges.
     */
    private static int cacheCols;
    private static int cacheRows;
    /**
     * Visible area in pixels, recorded by setViewport and used for range and blit sizes in draw.
     */
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Tile range (inclusive column and row bounds) currently painted into viewBuffer; draw
     * compares the camera's range against it to find strips that need repainting.
     */
    private static int cacheCol0;
    private static int cacheRow0;
    private static int cacheCol1;
    private static int cacheRow1;
    /**
     * Wrap-around cache of the map: tile (col, row) is painted at slot (col % cacheCols, row %
     * cacheRows).
     */
    private static Image viewBuffer;
    private static Graphics viewBufferGraphics;
    /**
     * Scratch image of exactly one tile, used by drawTile for layer 0 before a transformed draw.
     */
    private static Image tileBuffer;
    private static Graphics tileBufferGraphics;
    /**
     * Set by the constructor; loadLevelImage needs it for getClass().getResourceAsStream, so a
     * TileMap must exist before that call.
     */
    private static TileMap instance;
    /**
     * When false, the next draw call rebuilds the whole cached range through updateVisibleRange
     * before doing incremental updates.
     */
    public static boolean initialized;
    /**
     * Per level, index 1 is the image resource read by loadLevelImage; levelIndex must be 0 to 3.
     */
    static String[][] levelPaths = {{"/level0.map", "/level0.png"}, {"/level1.map", "/level1.png"},
            {"/level2.map", "/level2.png"}, {"/level3.map", "/level3.png"}};
    // PNG header blocks (signature, IHDR, palette) per level and colour variant
    static byte[][][] pngData = {{{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0,
            -128, 8, 3, 0, 0, 0, -100, 19, 19, -63, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, 0, -50, -1, -102, 98, 3, 4,
            6, 10, -57, -123, 2, 99, -25, -1, -65, -123, 7, -50, -50, -25, -91, 99, 0, 0, 0, 8, 107, 99, -116, -124,
            -124, -83, -34, -34, -1, -115, -117, -49, -83, -83, -34, 115, 82, 8, -17, -17, -1, 111, 54, 1, -17, -17, -1,
            -91, -91, -42, -86, -127, 72, -9, -15, -5, -17, -17, -1, -58, -58, -17, -58, -1, -1, 0, 0, 0, -13, -1, -1,
            0, -58, -1, -115, -117, -49, -58, -50, -17, -124, 66, 0, 51, -25, -1, 85, 21, -27, -57, 0, 0, 0, 1, 116, 82,
            78, 83, 0, 64, -26, -40, 102},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -128, 8, 3, 0, 0, 0,
            -100, 19, 19, -63, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, 1, 0, 90, -102, 98, 3, 4, 6, 10, -57, -123, 2,
            1, 0, 115, -65, -123, 7, -50, -116, 41, -91, 99, 0, 0, 0, 8, 15, 45, 53, 16, 81, 111, 55, 121, -111, 2,
            -116, 2, 16, 81, 111, 115, 82, 8, 50, -96, -88, 111, 54, 1, 1, -58, 2, 16, 112, -119, -86, -127, 72, 70, -1,
            70, -25, -89, 69, 16, 112, -119, 1, 0, -122, 0, 0, 0, -13, -1, -1, 1, 0, 58, 2, -2, 2, 50, -96, -88, -124,
            66, 0, 51, -25, -1, -85, 26, 35, -53, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -128, 8, 3, 0, 0, 0,
            -100, 19, 19, -63, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, -5, -90, 1, -102, 98, 3, 4, 6, 10, -57, -123, 2,
            -1, -50, 0, -65, -123, 7, -50, -116, 41, -91, 99, 0, 0, 0, 8, 33, 107, 108, 49, 123, 123, 0, -116, 90, 2,
            -116, 2, 1, 84, 20, 115, 82, 8, 0, -83, 107, 111, 54, 1, 1, -58, 2, 66, -116, -116, -86, -127, 72, 70, -1,
            70, -25, -89, 69, 0, 107, 74, -1, -8, 1, 0, 0, 0, -13, -1, -1, -1, 85, 1, 2, -2, 2, 81, -91, -89, -124, 66,
            0, 51, -25, -1, -13, 14, 89, -96, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -128, 8, 3, 0, 0, 0,
            -100, 19, 19, -63, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, -42, -42, -1, -102, 98, 3, 4, 6, 10, -57, -123,
            2, -50, -5, -1, -65, -123, 7, -50, -116, 41, -91, 99, 0, 0, 0, 8, -50, 82, 0, -17, 115, 0, -17, 123, 0, -1,
            -108, 0, -34, 73, 2, 115, 82, 8, -1, -108, 0, 111, 54, 1, -1, -58, 0, -17, -116, 0, -86, -127, 72, -2, -25,
            0, -25, -89, 69, -17, 90, 0, -17, -1, -1, 0, 0, 0, -13, -1, -1, -1, -58, -1, -2, -25, 0, -2, -78, 0, -124,
            66, 0, 51, -25, -1, 123, 0, -51, -115, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102}},
            {{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -95, 8, 3, 0, 0, 0,
            80, -29, -59, 82, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, 101, 107, 115, 88, -40, -2, 0, 40, -49, -18, -28,
            -71, 13, -88, -3, 115, 96, 1, 0, 0, 8, -90, -110, 104, 123, 108, 71, 50, 72, 66, -106, -88, -100, -50, -67,
            -108, -51, -68, -98, -58, -34, -41, -9, -25, -67, 40, 46, 54, 102, 87, 85, -114, 40, 0, -6, 114, 5, 104,
            120, 116, 125, -126, -122, 81, 55, 1, -4, -2, -2, 87, 90, 90, -45, -61, -107, -34, -47, 65, 98, 101, 108,
            -64, -58, -50, -15, -11, 6, 68, 74, 83, -78, -93, 6, -45, 50, 2, -51, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64,
            -26, -40, 102, 0, 0, 28, -89},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -95, 8, 3, 0, 0, 0,
            80, -29, -59, 82, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, -54, -62, 99, 88, -40, -2, -1, -116, 0, -18, -28,
            -71, 13, -88, -3, 115, 96, 1, 0, 0, 8, 115, -83, 74, 74, -116, 33, 50, 72, 66, -8, -15, -88, -108, -50, 107,
            -51, -68, -98, -8, -15, -88, -67, -34, -108, 40, 46, 54, 102, 87, 85, -67, 57, 0, -2, -106, 38, -54, -62,
            99, -54, -62, 99, 81, 55, 1, -4, -2, -2, 87, 90, 90, -45, -61, -107, -34, -47, 65, 98, 101, 108, -64, -58,
            -50, -15, -11, 6, 68, 74, 83, -78, -93, 6, -91, 117, -33, 64, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40,
            102, 0, 0, 28, -89},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -95, 8, 3, 0, 0, 0,
            80, -29, -59, 82, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, -106, -108, -76, 88, -40, -2, -1, 0, -1, -18,
            -28, -71, 13, -88, -3, 115, 96, 1, 0, 0, 8, -42, -116, -116, -75, 90, 99, 57, 90, 123, -78, -69, -36, -9,
            -67, -83, -9, -67, -83, -34, -18, -1, -1, -25, -34, 40, 46, 54, 102, 87, 85, -108, 33, -116, -75, 90, 99,
            116, -116, -84, 125, -126, -122, 81, 55, 1, -4, -2, -2, 87, 90, 90, -9, -67, -83, -34, -47, 65, 98, 101,
            108, -64, -58, -50, -15, -11, 6, 117, 122, -110, -78, -93, 6, 3, -40, -45, -78, 0, 0, 0, 1, 116, 82, 78, 83,
            0, 64, -26, -40, 102, 0, 0, 28, -89},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -95, 8, 3, 0, 0, 0,
            80, -29, -59, 82, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, 101, 107, 115, 88, -40, -2, -11, -41, 55, -18,
            -28, -71, 13, -88, -3, 115, 96, 1, 0, 0, 8, 109, -127, -92, 69, 87, 120, 58, 50, 60, -106, -88, -100, -108,
            -86, -50, -51, -68, -98, -32, -55, -62, -67, -47, -11, 40, 46, 54, 102, 87, 85, 0, 113, -114, 90, -42, -5,
            114, 109, 115, 125, -126, -122, 81, 55, 1, -4, -2, -2, 87, 90, 90, -45, -61, -107, -34, -47, 65, 98, 101,
            108, -64, -58, -50, 3, 39, -11, 68, 74, 83, -78, -93, 6, 95, -13, 48, -42, 0, 0, 0, 1, 116, 82, 78, 83, 0,
            64, -26, -40, 102, 0, 0, 28, -89}},
            {{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -112, 8, 3, 0, 0, 0,
            -97, -59, 17, 90, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, -118, 125, -83, 107, 90, -91, 90, 66, -108, 74,
            49, 123, 58, 34, 81, 5, -33, -1, 86, 61, 127, -103, -118, -23, -59, -70, -2, 112, 106, -3, -88, -6, -1, -56,
            0, 0, -12, -21, -9, 0, 0, 8, -113, -107, -121, -80, -75, -77, 91, 96, 85, 0, 49, 24, 34, 100, -72, 0, -112,
            93, 51, -52, -1, -48, -39, -43, 26, 20, 41, -36, -9, -21, 99, -91, -34, 0, 74, 41, 0, 107, 66, 102, -1, -1,
            -19, -3, -3, -50, -1, -1, 0, -104, -6, -84, 80, -9, 38, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102,
            0, 0, 18, 72},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -112, 8, 3, 0, 0, 0,
            -97, -59, 17, 90, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, -118, 125, -83, 107, 90, -91, 90, 66, -108, 74,
            49, 123, 58, 34, 81, 61, 0, -106, 86, 61, 127, 123, 0, 0, -40, 13, 7, -103, 0, 0, 115, 0, 123, -56, 0, 0,
            -1, -100, -124, 0, 0, 8, 88, 97, 112, -126, -117, -103, 61, 53, 84, 0, 49, 24, 34, 100, -72, 0, -91, -91,
            -117, 124, -67, -98, -62, -56, 26, 20, 41, -61, -59, -7, 99, -91, -34, 0, 107, 107, 0, -91, -91, -100, -100,
            -35, -61, -59, -7, 115, 0, 123, 3, 26, -77, -42, -38, -19, -112, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26,
            -40, 102, 0, 0, 18, 72},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -112, 8, 3, 0, 0, 0,
            -97, -59, 17, 90, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, -118, 125, -83, 107, 90, -91, 90, 66, -108, 74,
            49, 123, 58, 34, 81, -89, 20, -29, 86, 61, 127, 103, 83, -89, -73, 105, -56, 88, 19, -105, -1, 16, -1, -56,
            0, 0, -1, -34, -9, 0, 0, 8, -105, 105, 111, -55, -110, -103, 105, 54, 71, 35, 17, 86, 34, 100, -72, -21, 85,
            -1, -105, 105, 111, -18, -69, -52, 26, 20, 41, -1, -34, -9, 99, -91, -34, 88, 19, -105, -89, 20, -29, -55,
            -110, -103, -9, -25, 0, -1, 16, -1, 106, 8, -1, -90, 66, 81, -58, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26,
            -40, 102, 0, 0, 18, 72},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -112, 8, 3, 0, 0, 0,
            -97, -59, 17, 90, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, -118, 125, -83, 107, 90, -91, 90, 66, -108, 74,
            49, 123, 58, 34, 81, -92, 0, 0, 86, 61, 127, -1, -119, -55, -1, -119, -55, -91, 66, 33, -58, 0, 0, -56, 0,
            0, -1, -17, -9, 0, 0, 8, -113, -107, -121, -80, -75, -77, 94, 96, 86, 99, 16, 0, -91, 66, 33, -1, -83, 82,
            -116, -116, -128, -48, -39, -43, 26, 20, 41, -1, -17, -9, -1, -119, -55, -91, 66, 33, -1, 123, 57, -68, -67,
            -67, -25, -25, -25, -58, 0, 0, 66, 0, 0, 79, 56, 39, -61, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102,
            0, 0, 18, 72}},
            {{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -128, 8, 3, 0, 0, 0,
            -100, 19, 19, -63, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, -33, 118, 53, 92, -45, 52, 82, -82, 52, -45,
            -20, -37, 123, 52, 58, -10, 114, -60, 65, 98, 51, 124, -94, -117, -128, -95, -114, 53, 101, -10, 63, 100,
            51, 73, -120, 52, -83, 52, 81, 51, 54, 64, 51, 53, 61, -9, 126, -50, 52, -123, -120, -20, -57, -9, -31, 52,
            -111, 53, -66, -71, -8, -8, -8, 76, -63, -10, 53, 100, 99, 53, -125, -128, 53, -94, -10, 54, -72, -82, 65,
            -97, -10, -81, -9, -27, 126, -26, -9, 52, -31, -51, -32, -8, -14, -100, 119, 24, -53, 0, 0, 0, 1, 116, 82,
            78, 83, 0, 64, -26, -40, 102, 0, 0, 25, 87},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -128, 8, 3, 0, 0, 0,
            -100, 19, 19, -63, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, 0, 70, 103, -70, 0, -70, -107, 0, -107, -45,
            -20, -37, 0, 32, 52, -33, -121, 0, 52, 0, 52, 124, -94, -117, -128, -95, -114, -1, -127, 6, 52, 0, 52, 103,
            0, 103, -107, 0, 0, 0, 0, 0, 0, 0, 0, -26, 121, 0, -107, 70, 0, -26, -52, 0, -61, 70, 0, -61, -121, 0, -33,
            -26, -26, -61, 32, 0, 87, 0, 0, -107, 70, 0, -1, -127, 6, -61, -121, 0, -1, -127, 6, -26, -52, 0, -26, 121,
            0, -38, -81, 0, -32, -8, -14, 46, -45, 29, -50, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 25,
            87},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -128, 8, 3, 0, 0, 0,
            -100, 19, 19, -63, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, 0, -83, -49, 0, -49, 127, 0, -14, -71, -45, -20,
            -37, 0, 111, 37, -34, -56, -33, 65, 98, 51, 124, -94, -117, -128, -95, -114, 53, 101, -10, 0, -97, 76, 0,
            -49, 127, 122, 54, -124, 0, 0, 19, 0, 0, 19, -25, -59, -19, 0, -111, -111, -3, -19, -6, -71, -111, -71, 53,
            -66, -71, -1, -4, -1, -19, 37, 111, 0, -83, -49, 53, -125, -128, 53, -94, -10, 0, -83, -49, 65, -97, -10,
            -1, -83, -32, -4, 127, -71, 0, -35, -16, -32, -8, -14, 105, 105, -79, -73, 0, 0, 0, 1, 116, 82, 78, 83, 0,
            64, -26, -40, 102, 0, 0, 25, 87},
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, -80, 0, 0, 0, -128, 8, 3, 0, 0, 0,
            -100, 19, 19, -63, 0, 0, 0, 96, 80, 76, 84, 69, -1, -1, -1, 0, 70, 103, -70, 0, -70, -107, 0, -107, -45,
            -20, -37, 0, 32, 52, -33, -121, 0, -107, 0, -107, 124, -94, -117, -128, -95, -114, -1, -127, 6, 52, 0, 52,
            103, 0, 103, -107, 0, 0, 0, 0, 0, 0, 0, 0, -26, 121, 0, -107, 70, 0, -26, -52, 0, -61, 70, 0, -61, -121, 0,
            -33, -26, -26, -61, 32, 0, 87, 0, 0, -61, -121, 0, -1, -127, 6, -61, -121, 0, -1, -127, 6, -26, -52, 0, -26,
            121, 0, -38, -81, 0, -32, -8, -14, 57, -34, 62, 103, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0,
            0, 25, 87}}};
    /**
     * Number of bytes loadLevelImage reads from each level's image resource, indexed by level.
     */
    static int[] pngSizes = {3953, 7355, 5614, 6507};
    
    public TileMap() {
        // Recording the instance here is what makes loadLevelImage usable; it resets loading state
        // so the next level starts without a tileset.
        TileMap.instance = this;
        reset();
    }
    
    /**
     * Moves the camera at most 4 pixels per call toward the point that centres the sprite in a
     * 240-pixel-wide view, then keeps it within the map. Example: cameraX 50 and posX 300 give
     * target 180, which is limited to 54. A null sprite pulls the camera toward 0.
     */
    void followX(final Sprite sprite) {
        final int maxRight = TileMap.cameraX + 4;
        final int maxLeft = TileMap.cameraX - 4;
        int targetX;
        if (sprite == null) {
            targetX = 0;
        }
        else if ((sprite.flipFlags & 0x1) != 0x0) {
            targetX = sprite.posX - 120;
        }
        else {
            targetX = sprite.posX - 120;
        }
        int new_cameraX = targetX;
        if (new_cameraX > maxRight) {
            new_cameraX = maxRight;
        }
        else if (new_cameraX < maxLeft) {
            new_cameraX = maxLeft;
        }
        // The left-edge clamp runs after the step limit, so it wins when the map is narrower than
        // the view.
        if (new_cameraX < 0) {
            new_cameraX = 0;
        }
        // Right edge: the last camera position that still fills 240 pixels, e.g. 40 columns of 16
        // pixels give 640 - 240 = 400.
        if (new_cameraX > TileMap.mapCols * TileMap.tileWidth - MainCanvas.SCREEN_WIDTH) {
            new_cameraX = TileMap.mapCols * TileMap.tileWidth - MainCanvas.SCREEN_WIDTH;
        }
        TileMap.cameraX = new_cameraX;
    }
    
    /**
     * Same easing as followX on the vertical axis: at most 4 pixels per call toward posY - 160,
     * which centres the sprite in a 320-pixel-high view, then clamped to the map height minus 320.
     */
    void followY(final Sprite sprite) {
        final int maxSnapDown = TileMap.cameraY + 4;
        final int maxSnapUp = TileMap.cameraY - 4;
        int targetY;
        if (sprite == null) {
            targetY = 0;
        }
        else if ((sprite.flipFlags & 0x1) != 0x0) {
            targetY = sprite.posY - 160;
        }
        else {
            targetY = sprite.posY - 160;
        }
        int new_cameraY = targetY;
        if (new_cameraY > maxSnapDown) {
            new_cameraY = maxSnapDown;
        }
        else if (new_cameraY < maxSnapUp) {
            new_cameraY = maxSnapUp;
        }
        if (new_cameraY < 0) {
            new_cameraY = 0;
        }
        if (new_cameraY > TileMap.mapRows * TileMap.tileHeight - MainCanvas.SCREEN_HEIGHT) {
            new_cameraY = TileMap.mapRows * TileMap.tileHeight - MainCanvas.SCREEN_HEIGHT;
        }
        TileMap.cameraY = new_cameraY;
    }
    
    /**
     * Clearing tileset makes loadLevel fetch a new one, and clearing initialized forces draw to
     * repaint the whole cache on its next call.
     */
    static void reset() {
        TileMap.initialized = false;
        TileMap.tileset = null;
    }
    
    /**
     * Only ids 0 and 1 select an image; any other id, or a loading failure (whose exception is
     * swallowed), leaves tileset unchanged.
     */
    public static void loadTileset(final int sourceId) {
        try {
            if (sourceId == 0) {
                TileMap.tileset = Image.createImage("/res/tile_0.png");
            }
            else if (sourceId == 1) {
                TileMap.tileset = Image.createImage("/res/tile_1.png");
            }
        }
        catch (Exception ex) {}
    }
    
    // Builds a PNG from a stored header block followed by the level resource's image data
    public static Image loadLevelImage(final int levelIndex, final int blockIndex) throws Exception {
        // The stream is read until data is full, then closed. A missing or short resource makes the
        // read throw, and the exception reaches the caller.
        final InputStream mapIs = TileMap.instance.getClass().getResourceAsStream(TileMap.levelPaths[levelIndex][1]);
        final byte[] data = new byte[TileMap.pngSizes[levelIndex]];
        new DataInputStream(mapIs).readFully(data);
        mapIs.close();
        // The result is the stored header block for this level and block, followed directly by the
        // resource bytes, so blockIndex picks which header is prepended to the same data.
        final byte[] gData = new byte[TileMap.pngSizes[levelIndex] + TileMap.pngData[levelIndex][blockIndex].length];
        System.arraycopy(TileMap.pngData[levelIndex][blockIndex], 0, gData, 0, TileMap.pngData[levelIndex][blockIndex].length);
        System.arraycopy(data, 0, gData, TileMap.pngData[levelIndex][blockIndex].length, TileMap.pngSizes[levelIndex]);
        return Image.createImage(gData, 0, gData.length);
    }
    
    /**
     * Parses the level's byte array as: a big-endian short for the layer count, one signed byte
     * each for tile width and height, shorts for columns and rows, then one short per cell, layer
     * by layer and row-major. A zero or negative layer count returns early and leaves the previous
     * map in place.
     */
    public static void loadLevel(final int levelIndex) {
        final byte[] data = GameScene.backgroundRows[levelIndex];
        int offset = 0;
        try {
            TileMap.layerCount = MainCanvas.readShortAt(data, offset);
            offset += 2;
            if (TileMap.layerCount <= 0) {
                return;
            }
            TileMap.tileLayers = new short[TileMap.layerCount][][];
            // Tile dimensions come from single signed bytes, so only 1 to 127 give a usable size.
            TileMap.tileWidth = data[offset++];
            TileMap.tileHeight = data[offset++];
            TileMap.tileBuffer = Image.createImage(TileMap.tileWidth, TileMap.tileHeight);
            TileMap.tileBufferGraphics = TileMap.tileBuffer.getGraphics();
            // tileset must be non-null by the next line; loadTileset is keyed by level index and
            // sets an image only for 0 and 1.
            if (TileMap.tileset == null) {
                loadTileset(levelIndex);
            }
            TileMap.tilesPerRow = TileMap.tileset.getWidth() / TileMap.tileWidth;
            TileMap.tilesPerCol = TileMap.tileset.getHeight() / TileMap.tileHeight;
            // Must run after tileWidth and tileHeight are known because it divides by them.
            setViewport(MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
            TileMap.mapCols = MainCanvas.readShortAt(data, offset);
            offset += 2;
            TileMap.mapRows = MainCanvas.readShortAt(data, offset);
            offset += 2;
            for (int layerIndex = 0; layerIndex < TileMap.layerCount; ++layerIndex) {
                // Sized from the column and row counts just read, so each layer holds exactly
                // mapRows * mapCols shorts from data.
                TileMap.tileLayers[layerIndex] = new short[TileMap.mapRows][TileMap.mapCols];
                for (int row = 0; row < TileMap.mapRows; ++row) {
                    for (int col = 0; col < TileMap.mapCols; ++col) {
                        TileMap.tileLayers[layerIndex][row][col] = MainCanvas.readShortAt(data, offset);
                        offset += 2;
                    }
                }
            }
            // The decrement leaves the last parsed layer out of drawTileRange's loop.
            --TileMap.layerCount;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a parse failure, so the next draw repaints the cache from whatever was
        // loaded.
        TileMap.initialized = false;
    }
    
    /**
     * Sets the slot grid and allocates the wrap-around buffer with two extra tiles in each
     * direction. Example: 240 wide with 16-pixel tiles gives 17 slots and a 272-pixel buffer,
     * matching 17 * 16. The mask rounds down to a tile multiple only when the tile size is a power
     * of two.
     */
    public static void setViewport(int screenWidth, int screenHeight) {
        TileMap.cacheCols = screenWidth / TileMap.tileWidth + 2;
        TileMap.cacheRows = screenHeight / TileMap.tileHeight + 2;
        TileMap.viewWidth = screenWidth;
        TileMap.viewHeight = screenHeight;
        screenWidth += TileMap.tileWidth * 2;
        screenWidth &= ~(TileMap.tileWidth - 1);
        screenHeight += TileMap.tileHeight * 2;
        screenHeight &= ~(TileMap.tileHeight - 1);
        // The buffer is created only once; later calls update the slot counts and view size but
        // keep the first buffer's size.
        if (TileMap.viewBuffer == null) {
            TileMap.viewBuffer = Image.createImage(screenWidth, screenHeight);
            TileMap.viewBufferGraphics = TileMap.viewBuffer.getGraphics();
        }
    }
    
    /**
     * Computes the tile range covering a view whose top-left is at (startX, startY), records it as
     * the cached range, and paints all of it. Example: startX 0, width 240 and 16-pixel tiles give
     * columns 0 to 15 inclusive, one more than fully visible.
     */
    public static void updateVisibleRange(final int startX, final int startY) {
        final int newColStart = startX / TileMap.tileWidth;
        final int newRowStart = startY / TileMap.tileHeight;
        final int newColEnd = (startX + TileMap.viewWidth) / TileMap.tileWidth;
        final int newRowEnd = (startY + TileMap.viewHeight) / TileMap.tileHeight;
        int newColEndClamped;
        // The end is clamped to mapCols rather than mapCols - 1; getTile wraps that index back to
        // column 0.
        if (newColEnd > TileMap.mapCols) {
            newColEndClamped = TileMap.mapCols;
        }
        else {
            newColEndClamped = newColEnd;
        }
        int newRowEndClamped;
        if (newRowEnd > TileMap.mapRows) {
            newRowEndClamped = TileMap.mapRows;
        }
        else {
            newRowEndClamped = newRowEnd;
        }
        TileMap.cacheCol0 = newColStart;
        TileMap.cacheRow0 = newRowStart;
        TileMap.cacheCol1 = newColEndClamped;
        TileMap.cacheRow1 = newRowEndClamped;
        drawTileRange(newColStart, newRowStart, newColEndClamped, newRowEndClamped);
    }
    
    // Redraws newly exposed tiles into the wrap-around buffer, then blits the visible part
    public static void draw(final Graphics g) {
        final int cameraX = TileMap.cameraX;
        final int cameraY = TileMap.cameraY;
        final int viewW = TileMap.viewWidth;
        final int viewH = TileMap.viewHeight;
        final Image buffer = TileMap.viewBuffer;
        final int col0 = cameraX / TileMap.tileWidth;
        final int firstRow = cameraY / TileMap.tileHeight;
        // The right edge looks 8 pixels ahead. Example: cameraX 8, width 240 and 16-pixel tiles
        // give (8 + 248) / 16 = 16, one column beyond updateVisibleRange's 15.
        final int lastCol = (cameraX + viewW + 8) / TileMap.tileWidth;
        final int lastRow = (cameraY + viewH) / TileMap.tileHeight;
        if (!TileMap.initialized) {
            TileMap.initialized = true;
            updateVisibleRange(cameraX, cameraY);
        }
        // Only one horizontal direction is repainted per call: columns past the old right edge, or
        // else columns before the old left edge. The cached bounds are then replaced by the new
        // ones.
        if (col0 != TileMap.cacheCol0 || lastCol != TileMap.cacheCol1) {
            if (lastCol > TileMap.cacheCol1) {
                drawTileRange(TileMap.cacheCol1 + 1, firstRow, lastCol, lastRow);
            }
            else if (col0 < TileMap.cacheCol0) {
                drawTileRange(col0, firstRow, TileMap.cacheCol0 - 1, lastRow);
            }
            TileMap.cacheCol0 = col0;
            TileMap.cacheCol1 = lastCol;
        }
        if (firstRow != TileMap.cacheRow0 || lastRow != TileMap.cacheRow1) {
            if (firstRow > TileMap.cacheRow0) {
                // Moving down repaints from the row after the old bottom to one row past the new
                // bottom.
                drawTileRange(col0, TileMap.cacheRow1 + 1, lastCol, lastRow + 1);
            }
            else if (firstRow < TileMap.cacheRow0) {
                drawTileRange(col0, firstRow, lastCol, TileMap.cacheRow0 - 1);
            }
            TileMap.cacheRow0 = firstRow;
            TileMap.cacheRow1 = lastRow;
        }
        // Positions of the view's corners inside the wrap-around buffer. Example: cameraX 100 with
        // a 272-pixel buffer gives sx0 100 and sx2 340 % 272 = 68.
        final int sx0 = cameraX % (TileMap.cacheCols * TileMap.tileWidth);
        final int sy0 = cameraY % (TileMap.cacheRows * TileMap.tileHeight);
        final int sx2 = (cameraX + viewW) % (TileMap.cacheCols * TileMap.tileWidth);
        final int sy2 = (cameraY + viewH) % (TileMap.cacheRows * TileMap.tileHeight);
        // noWrapX is true when the view does not wrap horizontally in the buffer, and noWrapY when it
        // does not wrap vertically; the branches below copy one, two, or four rectangles
        // accordingly.
        final boolean noWrapX = sx0 < sx2;
        final boolean noWrapY = sy0 < sy2;
        if (noWrapX && noWrapY) {
            drawTilePart(buffer, g, sx0, sy0, viewW, viewH, 0, 0);
        }
        else if (noWrapY) {
            // Horizontal wrap: the right part of the buffer goes to the screen's left and the
            // buffer's start follows it. With sx0 100 this copies 172 pixels to x 0, then 68
            // pixels to x 172, filling 240.
            final int tmpPixels = TileMap.cacheCols * TileMap.tileWidth - sx0;
            drawTilePart(buffer, g, sx0, sy0, tmpPixels, viewH, 0, 0);
            drawTilePart(buffer, g, 0, sy0, sx2, viewH, tmpPixels, 0);
        }
        else if (noWrapX) {
            final int tmpPixels = TileMap.cacheRows * TileMap.tileHeight - sy0;
            drawTilePart(buffer, g, sx0, sy0, viewW, tmpPixels, 0, 0);
            drawTilePart(buffer, g, sx0, 0, viewW, sy2, 0, tmpPixels);
        }
        else {
            // Wrap on both axes: the four quadrants of the buffer are placed at the screen's
            // corners using the widths and heights left before each wrap point.
            int tmpPixels = TileMap.cacheCols * TileMap.tileWidth - sx0;
            final int tmpPixels2 = TileMap.cacheRows * TileMap.tileHeight - sy0;
            drawTilePart(buffer, g, sx0, sy0, tmpPixels, tmpPixels2, 0, 0);
            drawTilePart(buffer, g, 0, sy0, sx2, tmpPixels2, tmpPixels, 0);
            drawTilePart(buffer, g, sx0, 0, tmpPixels, sy2, 0, tmpPixels2);
            drawTilePart(buffer, g, 0, 0, sx2, sy2, tmpPixels, tmpPixels2);
        }
    }
    
    // Low 13 bits are the tile index, bits 0x2000 and 0x4000 select the sprite transform
    protected static void drawTile(final Graphics g, final int tile, final int px, final int py, final int tileLayer) {
        if (tile == -1) {
            return;
        }
        final int index = tile & 0x1FFF;
        int sr = 0;
        if ((tile & 0x4000) != 0x0) {
            sr += 2;
        }
        if ((tile & 0x2000) != 0x0) {
            ++sr;
        }
        // Source position in the tileset: with 11 tiles per row and 16-pixel tiles, index 25 maps
        // to column 3 and row 2, so (48, 32).
        int sx = index % TileMap.tilesPerRow * TileMap.tileWidth;
        int sy = index / TileMap.tilesPerRow * TileMap.tileHeight;
        // The clip limits the draw to this one tile cell, because the untransformed paths draw the
        // whole tileset offset so that only the wanted tile lands in the cell.
        g.setClip(px, py, TileMap.tileWidth, TileMap.tileHeight);
        g.clipRect(px, py, TileMap.tileWidth, TileMap.tileHeight);
        // Layer 0 first copies the tile into tileBuffer by offsetting the tileset, then draws that
        // single tile image with anchor 20 (TOP|LEFT) and, if needed, a transform.
        if (tileLayer == 0) {
            TileMap.tileBufferGraphics.drawImage(TileMap.tileset, -sx, -sy, 20);
            if (sr == 0) {
                g.drawImage(TileMap.tileBuffer, px, py, 20);
            }
            else {
                g.drawRegion(TileMap.tileBuffer, 0, 0, TileMap.tileWidth, TileMap.tileHeight, sr, px, py, 20);
            }
        }
        else if (sr == 0) {
            // Other layers draw straight from the tileset, shifted so the wanted tile lines up
            // with the clipped cell.
            g.drawImage(TileMap.tileset, px - sx, py - sy, 20);
        }
        else {
            if ((sr & 0x2000) != 0x0) {
                sx = TileMap.tileset.getWidth() - sx - TileMap.tileWidth;
            }
            if ((sr & 0x4000) != 0x0) {
                sy = TileMap.tileset.getHeight() - sy - TileMap.tileHeight;
            }
            // drawRegion applies the transform to a single tile-sized rectangle of the tileset, so
            // no separate clip offset is needed.
            g.drawRegion(TileMap.tileset, sx, sy, TileMap.tileWidth, TileMap.tileHeight, sr, px, py, 20);
        }
    }
    
    /**
     * Wraps the column and row by the map size, so indices past the right or bottom edge repeat
     * from the start. A negative index, a missing layer, or no loaded map makes the array access
     * fail, and the method returns -1.
     */
    public static int getTile(final int tileLayer, final int col, final int row) {
        final int trimCol = col % TileMap.mapCols;
        final int trimRow = row % TileMap.mapRows;
        int tmp = -1;
        try {
            tmp = TileMap.tileLayers[tileLayer][trimRow][trimCol];
        }
        catch (Exception ex) {}
        return tmp;
    }
    
    /**
     * Both ends of the range are inclusive. Each cell goes to its wrap-around slot, so tile column
     * 20 with 17 slots lands at slot 3 and overwrites whatever column shared that slot before.
     */
    protected static void drawTileRange(final int col0, final int row0, final int col1, final int row1) {
        for (int tileLayer = 0; tileLayer < TileMap.layerCount; ++tileLayer) {
            for (int rowIndex = row0; rowIndex <= row1; ++rowIndex) {
                for (int colIndex = col0; colIndex <= col1; ++colIndex) {
                    final int tile = getTile(tileLayer, colIndex, rowIndex);
                    final int px = colIndex % TileMap.cacheCols;
                    final int py = rowIndex % TileMap.cacheRows;
                    drawTile(TileMap.viewBufferGraphics, tile, px * TileMap.tileWidth, py * TileMap.tileHeight, tileLayer);
                }
            }
        }
    }
    
    /**
     * Copies a w x h rectangle starting at (sx, sy) in src to (px, py) on g by drawing the whole
     * image offset and clipping to the destination.
     */
    protected static void drawTilePart(final Image src, final Graphics g, final int sx, final int sy, final int w, final int h, final int px, final int py) {
        g.setClip(px, py, w, h);
        g.clipRect(px, py, w, h);
        g.drawImage(src, px - sx, py - sy, 20);
    }
    
    /**
     * Combines two bytes big-endian. Example: bytes 0x01 and 0xF0 give 0x01F0 = 496. If readBytes
     * returns null, the failed access is caught and -1 is returned, the same as a stored 0xFFFF.
     */
    public static short readShort(final InputStream is) throws IOException {
        try {
            final byte[] b = readBytes(is, 2);
            short tmp = b[1];
            if (tmp < 0) {
                tmp += 256;
            }
            return (short)((b[0] << 8) | (tmp & 0xFF));
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Returns the byte's signed value, -128 to 127, as a short.
     */
    public static short readByte(final InputStream is) throws IOException {
        return readBytes(is, 1)[0];
    }
    
    /**
     * Fills the array in chunks of at most 1024 bytes. Example: 2500 bytes requests 1024, 1024,
     * then 452, and a short read simply loops again. End of stream stops early and leaves the rest
     * zero, and a read exception returns null.
     */
    public static byte[] readBytes(final InputStream is, final int numOfBytes) {
        final byte[] bytes = new byte[numOfBytes];
        byte[] tmpBuffer = null;
        int tmpPos;
        for (int bytesRead = 0; bytesRead < bytes.length; bytesRead += tmpPos) {
            // The chunk is trimmed to what remains so a read can never overrun the end of bytes.
            if (bytesRead + 1024 < bytes.length) {
                tmpBuffer = new byte[1024];
            }
            else {
                tmpBuffer = new byte[bytes.length - bytesRead];
            }
            try {
                tmpPos = is.read(tmpBuffer);
            }
            catch (Exception e) {
                return null;
            }
            if (tmpPos <= 0) {
                break;
            }
            System.arraycopy(tmpBuffer, 0, bytes, bytesRead, tmpPos);
        }
        return bytes;
    }
}
