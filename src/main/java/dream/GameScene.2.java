/*
 * Holds the game's shared static state and its constant text and number tables in one class, so
 * each field exists once for the whole class rather than once per instance. Class initialization
 * runs the field initializers and the static block in textual order: groupSizes is set first,
 * cells2 is sized from it, and the block then fills every group with fresh Garment objects.
 * Counters, flags, timers and indices start at zero, false, null or -1. The final tables are fixed
 * references, but the arrays inside them can still be written, and any such write is seen by every
 * reader.
 */
package dream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so creating a GameScene object adds no per-object data and all
 * readers share the same values.
 */
public class GameScene
{

    /**
     * Each value is the slot count of one group in cells2; the values 1, 50 and 82 give 133 slots
     * in total. The declaration must stay above cells2 and the static block, because static
     * initializers run top to bottom and a later position would leave this array null when they
     * read it, throwing NullPointerException. Being byte values, a size above 127 needs a cast,
     * and a negative size makes the allocation below throw NegativeArraySizeException.
     */
    private static byte[] groupSizes = {
        1, 50, 82
    };
    /**
     * The outer length comes from groupSizes.length, here 3. The inner arrays are null at this
     * point and only get allocated in the static block that follows.
     */
    private static Garment[][] cells2 = new Garment[groupSizes.length][];

    static {
        // Every group gets its fixed number of pre-built entries
        for (int group = cells2.length - 1; group >= 0; group--) {
            // The inner array length is the group's own size, so cells2[1] gets 50 slots and
            // cells2[2] gets 82. The outer loop runs from the last group down to group 0, and
            // since each group is independent the order changes nothing.
            cells2[group] = new Garment[groupSizes[group]];
            // Counting slots down from size-1 to 0 reaches every index once; for group 0 with size
            // 1, only slot 0 is filled.
            for (int slot = groupSizes[group] - 1; slot >= 0; slot--) {
                // Each slot gets its own new Garment, so changing one entry never changes another,
                // and after this block no slot in cells2 is null.
                cells2[group][slot] = new Garment();
            }
        }
    }

    /**
     * Public and static, so any code can read or change it without a GameScene reference; it
     * starts at 0.
     */
    public static int score = 0;

    private static byte defaultKind = 50;
    /**
     * Read once, when the images array below is created, to fix that array's length at 63.
     * Assigning a new value to this field later does not resize images.
     */
    public static byte imageCount = 63;
    /**
     * All 63 slots start null, and a slot drawn before it is assigned will not hold an image.
     * Valid indices are 0 through 62.
     */
    public static Image[] images = new Image[imageCount];

    private static int count = 0;

    /**
     * A raw Vector holds plain Objects, so every element read out needs a cast to its real type.
     * Vector methods are synchronized, which makes single add or get calls atomic even if several
     * threads share this list.
     */
    private static Vector items = new Vector();

    /**
     * Stays null until something assigns it.
     */
    private static Image backgroundImage;
    /**
     * A long, unlike the int coins and score, so it can go past 2147483647 without wrapping.
     */
    private static long money = 0L;

    /**
     * A short runs from -32768 to 32767; incrementing it from 32767 wraps to -32768.
     */
    private static short frameCounter2 = 0;

    /**
     * Paired with actionType below; both start in their idle values, false and 0.
     */
    private static boolean actionBusy = false;
    private static short actionType = 0;

    private static boolean flagA = false;

    /**
     * These three flags start false and are independent booleans, so any mix of them can be true
     * at the same time.
     */
    private static boolean dialogVisible = false;
    private static boolean actorDefeated = false;
    private static boolean dirty2 = false;

    private static boolean choiceMade = false;

    /**
     * Starts at -1, which is outside every array's index range, so using it as an index before a
     * real value is assigned throws ArrayIndexOutOfBoundsException.
     */
    private static int choiceIndex = -1;

    private static int currentIndex = 0;

    private static int cursorY = 0;
    private static boolean active = false;

    /**
     * A byte holds -128 to 127, so a counter kept here wraps after 127.
     */
    private static byte fadeStep = 0;
    public static byte difficulty2 = 0;
    /**
     * Starts null, so calls on it before assignment throw NullPointerException.
     */
    private static TileMap audio = null;
    /**
     * Starts at -1 like choiceIndex, so it is not a valid index until a non-negative value is
     * stored.
     */
    private static int chosenSlot = -1;
    public static int coins = 0;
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
    static int capacity = 120;
    static int initialEnergy = 20;
    static boolean musicEnabled = true;

    /**
     * Eleven values, the same count as starNames, itemData and levelLimits, so any index from 0 to
     * 10 is valid in all four tables. The values never decrease and mostly come in equal pairs,
     * for example costs[3] and costs[4] are both 1500 while costs[10] is 5000.
     */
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
    private static final String[][] helpTexts = {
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
     * Twenty-four rows, the same number as helpTexts, with 2 to 7 lines in each. The same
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
     * Eleven entries, matching the row count of costs, itemData and levelLimits, so one index from
     * 0 to 10 reaches a matching position in each table.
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
    private static final long[][] itemData = {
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
    private static final long[][] levelLimits = {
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

    private static boolean hasBonus = false;

    /**
     * Like the fields above, these all start at 0L, and each is written separately, so one being
     * set says nothing about the others.
     */
    private static long frameTime = 0L;
    private static long tickTime = 0L;
    private static long waitStart = 0L;
    private static long delayTime = 0L;
    private static long endTime = 0L;

    private static boolean dialogOpen = false;
    /**
     * Starts at 0, which is a valid first index, unlike the -1 start used by choiceIndex and
     * chosenSlot.
     */
    private static int taskIndex = 0;
    private static boolean autoPlay = false;
    private static int selectedTask = 0;
    private static boolean paused = false;

    /**
     * These three map tables are public and null until assigned, so any code can replace them, and
     * reading one before it is set throws NullPointerException.
     */
    public static int[][][] layouts = null;
    public static byte[][] mapData = null;
    public static byte[][] mapFlags = null;
    /**
     * Starts at -1, which is not a valid index into the map tables above.
     */
    private static int currentMap = -1;
}
