/*
 * Runs the game's title and pause menu. Each call to render draws the screen for the current
 * screenState, reads MainCanvas.pressedKeys and may switch state. Picking an item only moves to
 * stateConfirm; the next render call acts on it, either opening settings, help, ranking or about,
 * or clearing active so the menu ends. Static arrays hold an eight-entry score table and four
 * setting bytes, which loadRecords and saveRecords keep in one 76-byte record. Text is drawn with
 * the device font, with MainCanvas.drawText over charsetImage, or with the ASCII glyph sheet in
 * drawText.
 */
package dream;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameMenuScreen
{
	///////////////////////////////////////////////////////////

	public static final String STORE_NAME = "GameRMS";

	/**
	 * Set false by the confirm state when a game is started or resumed, or when exit is chosen.
	 */
	public boolean active = true; // 菜单是否活动

	/**
	 * Set only by the exit items, always together with active = false.
	 */
	public boolean exitRequested = false; // 退出标志

	public static final byte stateMenu = 0;

	public static final byte stateNormal = 1; // 主菜单

	public static final byte stateSettings = 2; // 设置

	public static final byte stateHelp = 3; // 帮助

	public static final byte stateAbout = 4; // 关于

	public static final byte stateRanking = 5; // 排行

	public static final byte stateConfirm = 6; // 确认

	public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Static, so a new GameMenuScreen keeps the last state; the constructor does not reset it.
	 */
	public static byte screenState = stateNormal; // 当前菜单状态

	public byte selectedItem = 0; // 当前选中项

	/**
	 * Item that just lost the selection. It is drawn at slideAnim so it slides back out while the
	 * new item slides in.
	 */
	public byte previousItem = -1; // 上一项

	public static byte sfxLevel = 1; // 音效等级

	/**
	 * Counts down once per settings frame. Odd values blank the screen, so setting it to 10 gives
	 * black frames at 9, 7, 5, 3 and 1: five flashes.
	 */
	private byte blinkTimer = 0; // 闪烁定时器

	/**
	 * Reset once it has counted past 127, so the byte never stays negative after overflowing.
	 */
	public byte frameCounter = 0; // 帧计数器

	static Image[] images = new Image[10];

	/**
	 * Stays 1 until a game is started. When it is 0, a "继续" item is added at the top and every
	 * other item moves down by one. It is saved as the last setting byte.
	 */
	public static byte neverPlayed = 1; // 是否从未开始游戏

	/**
	 * Worked out again from neverPlayed on every normal-state frame. The confirm state relies on
	 * the value from the frame before.
	 */
	private static int menuOffset = 0; // 菜单偏移

	/**
	 * The score, day, area and name arrays are parallel: index i in each array is the same entry.
	 */
	public static int[] rankScores = new int[8]; // 排行榜

	public static int[] rankDays = new int[8];

	public static byte[] rankAreas = new byte[8];

	public static String[] rankNames = new String[8]; // 玩家名字

	public static byte spareSetting = 2; // 预留

	/**
	 * 0 means off and any positive value means on. Switching it back on in drawSoundOption always
	 * stores 3.
	 */
	public static byte soundSetting = 3; // 音效开关

	static final int defaultScores[] = {
		100,
		100,
		100,
		100,
		100,
		100,
		100,
		100
	};

	static final byte defaultDays[] = {
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1
	};

	static final byte defaultAreas[] = {
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0
	};

	static final String defaultNames[] = {
		"AAA",
		"AAA",
		"AAA",
		"AAA",
		"AAA",
		"AAA",
		"AAA",
		"AAA"
	};

	/**
	 * Time of the last matched key in the settings key sequence. A gap of more than 1000 ms after
	 * it sends the sequence back to the start.
	 */
	private long lastKeyTime = 0L;

	/**
	 * How many keys of keyMasks have been matched so far.
	 */
	private int keyPressCount;

	/**
	 * Built again each time help opens, by wrapping helpText to 210 pixels with the current font.
	 */
	public static Vector helpLines = null;

	public static short helpScroll = 0;

	public static short aboutScroll = 0;

	public static short rankScroll = 0;

	public static String aboutText[] = null;

	/**
	 * Row drawn blinking in the ranking screen; -1 means no row blinks.
	 */
	public static byte selectedRank = -1;

	///////////////////////////////////////////////////////////

	public static int menuAnimOffset = 0;

	/**
	 * Slide position of the selected item, drawn at 240 - sliderX. It starts at 66 and moves 2 per
	 * frame until it passes 77, so it stops at 78.
	 */
	public static int sliderX = 55;

	/**
	 * Slide position of the item that lost the selection. It starts at 77 and drops 2 per frame
	 * while above 66, so it stops at 65.
	 */
	public static int slideAnim = 0;

	/**
	 * True after "开始" and false after "继续" in the pause menu.
	 */
	public static boolean newGame = true;

	public static Image charsetImage = null;

	public static Image glyphImage = null;

	public static Image flagImage = null;

	public static Image arrowImage = null;

	public static Image menuImage = null;

	/**
	 * Characters that MainCanvas.drawText draws from charsetImage. Each label passed to it in this
	 * class uses only these characters.
	 */
	public static String charset = "音量设置帮助难度游戏速按键开始继续任意返回菜单退出关是否名人堂于";

	public static Image titleImage = null;

	/**
	 * Stores what addRecord returns. Loading and saving always use record id 1.
	 */
	public static int recordId = -1;

	///////////////////////////////////////////////////////////

	public static String helpText = "【简介】\n " +
			"这是一家培养明星的梦幻公司，在这里你将为明星打理一切，从服装到接片约等。\n" +
			"【规则】\n" +
			"  明星可进行的训练有演唱、舞蹈、表情、化妆、瘦身、增重6项，分别在场景中的演唱台，舞蹈垫，拍摄布景，灯和跑步机设备上进行训练。通过训练明星，提高属性，就能接到更多的任务。找齐全部十一个明星，并且所有明星的知名度都达到60以上则游戏胜利。\n" +
			"【操作】\n" +
			"  2、4、6、8键控制人物移动、5键确认。 游戏中按左软键进入菜单;左软键和确认键确认选项,右软键返回。\n";

	//字符宽度表
	static final int charWidths[] =
	{
		4, 5, 5, 7, 7, 8, 7, 4, 5, 5,
		7, 7, 4, 5, 3, 6, 7, 4, 7, 7,
		7, 7, 7, 7, 7, 7, 3, 4, 7, 5,
		7, 6, 8, 7, 7, 7, 7, 7, 7, 7,
		7, 5, 6, 7, 7, 7, 7, 7, 7, 7,
		7, 7, 7, 7, 7, 7, 7, 7, 7, 4,
		6, 4, 7, 8, 4, 7, 7, 7, 7, 7,
		6, 7, 7, 3, 4, 7, 3, 7, 7, 7,
		7, 7, 7, 7, 5, 7, 7, 7, 7, 7,
		7, 5, 8, 5, 6, 8
	};

	//设置界面中切换隐藏开关的按键序列
	static final int keyMasks[] =
	{
		MainCanvas.KEY_9, MainCanvas.KEY_7, MainCanvas.KEY_5, MainCanvas.KEY_5
	};

	////////////////////////////////////////
	public GameMenuScreen()
	{
		active = true; // 菜单是否活动

		// Any failure to load an image is swallowed, and the remaining images stay null.
		try
		{
			charsetImage = Image.createImage("/res/t0.png");
			glyphImage = Image.createImage("/res/t1.png");
			flagImage = Image.createImage("/res/flag.png");
			arrowImage = Image.createImage("/res/arraw.png");
			menuImage = Image.createImage("/res/menu.png");
			titleImage = Image.createImage("/res/m0.png");
		}
		catch (IOException _ex)
		{
		}
		// Restores scores and settings, including neverPlayed, before the first frame decides
		// whether to show "继续".
		loadRecords();
		// 播放背景音乐
		MainCanvas.playTrack(1);
	}

	public void render(Graphics g)
	{
		if (frameCounter++ >= 127) frameCounter = 0;
		g.setFont(smallFont);

		switch (screenState)
		{
			// Settings screen. It also watches for the hidden key sequence that flips
			// MainCanvas.richStart.
			case stateSettings:
				drawFrame(g, 2);
				MainCanvas.drawText(g, 106, 6, "设置", charset, charsetImage);
				if (blinkTimer > 0) blinkTimer--;

				if ((blinkTimer % 2) == 1)
				{
					g.setColor(0, 0, 0);
					g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
					g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
					break;
				}
				else if ((MainCanvas.pressedKeys & keyMasks[keyPressCount]) != 0L)
				{
					keyPressCount++;
					lastKeyTime = System.currentTimeMillis();
				}
				else if ((System.currentTimeMillis() - lastKeyTime) > 1000L)
				{
					keyPressCount = 0;
				}

				// Completing all four masks in order toggles MainCanvas.richStart and starts the
				// blink.
				if (keyPressCount == 4)
				{
					MainCanvas.richStart = (!MainCanvas.richStart);
					keyPressCount = 0;
					blinkTimer = 10;
				}

				// Also toggles soundSetting with the left soft key and saves it at once.
				drawSoundOption(g);

				// Music is stopped on entering settings. Leaving applies the choice: 0 keeps it
				// stopped, any other value restarts track 1.
				if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L)
				{
					if (soundSetting == 0)
					{
						MainCanvas.stopTrack();
					}
					else
					{
						MainCanvas.playTrack(1);
					}

					screenState = stateNormal;
					selectedItem = 0;
				}
				break;

			case stateHelp:
				drawFrame(g, 1);
				drawHelp(g);

				if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L)
				{
					screenState = stateNormal;
					selectedItem = 0;
				}
				break;

			case stateRanking:
			{
				drawFrame(g, 1);
				g.setClip(0, 0, 240, 180);

				// Scrolls the list up 2 pixels per frame. With rankScroll 0, yPos is 116; by frame
				// 50 it reaches the floor of 16. The +35 below then moves the first row from 151
				// up to 51.
				int yPos = 16 + (100 - (rankScroll * 2));
				if (yPos < 16) yPos = 16;
				// 排行榜
				MainCanvas.drawText(g, 99, 6, "名人堂", charset, charsetImage);

				yPos += 35;

				g.setColor(16777215);
				g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
				// Rows are 30 pixels apart, and drawing stops once a row would start at y 270 or
				// lower.
				for (int i = 0; (i < 10) && (yPos < 270); yPos += 30, i++)
				{
					int xPos = 40;

					String scoreStr = "";
					int score = rankScores[i];
					// Always builds exactly six digits, with leading zeros and higher digits
					// dropped. For example, 100 becomes "000100".
					for (int j = 0; j < 6; j++)
					{
						scoreStr = new StringBuffer().append(score % 10).append(scoreStr).toString();
						score /= 10;
					}

					// The row at selectedRank is skipped on odd rankScroll values, so it blinks
					// every frame.
					if (((i == selectedRank) && ((rankScroll % 2) == 0)) || (i != selectedRank))
					{
						String levelStr = new StringBuffer().append("  ").append(rankDays[i]).toString();
						drawText(g, new StringBuffer().append("").append(rankNames[i]).toString(), xPos, yPos);
						xPos += 60;
						drawText(g, levelStr, xPos, yPos);
						xPos += 60;
						drawText(g, scoreStr, xPos, yPos);
					}
				}

				rankScroll++;

				if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L)
				{
					screenState = stateNormal;
					selectedItem = 0;
					rankScroll = 0;
				}
				break;
			}

			case stateAbout:
			{
				drawFrame(g, 1);

				MainCanvas.drawText(g, 106, 6, "关于", charset, charsetImage);

				int lineHeight = g.getFont().getHeight() + 4;
				int lineIndex = aboutScroll / lineHeight - 5;
				int totalLines = 279 / lineHeight;

				g.setClip(0, 25, 240, 290);
				for (int i = 0; i < totalLines; i++)
				{
					// The offset shrinks by 1 pixel per frame and resets when lineIndex moves on,
					// so the text scrolls smoothly.
					int yPos = 30 + (i * lineHeight) + (11 - (aboutScroll % lineHeight));
					// Lines inside the 35–290 band are white and lines outside it are gray.
					if ((yPos >= 35) && (yPos <= 290))
					{
						g.setColor(16777215);
					}
					else
					{
						g.setColor(8421504);
					}
					if (lineIndex >= 0)
					{
						// The modulo makes the credits loop endlessly. The empty entries at the
						// end of aboutText space out each repeat.
						lineIndex = lineIndex % aboutText.length;
						g.drawString(aboutText[lineIndex], (MainCanvas.SCREEN_WIDTH - g.getFont().stringWidth(aboutText[lineIndex])) >> 1, yPos, 0);
					}
					lineIndex++;
				}

				if ((MainCanvas.pressedKeys & MainCanvas.KEY_RIGHT_SOFT) != 0L)
				{
					// Drops the credits array. It is rebuilt each time the about screen opens.
					aboutText = null;
					screenState = stateNormal;
					selectedItem = 0;
				}
				aboutScroll++;
				break;
			}

			case stateNormal:
			{
				g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
				g.setColor(0x000000);
				g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
				int xPos = 200;
				g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
				g.drawImage(titleImage, 0, 0, 0);
				
				// Updated every frame so the item count and the label rows follow neverPlayed.
				menuOffset = neverPlayed == 0 ? 1 : 0; // 根据模式偏移菜单
				
				if (menuAnimOffset < 60)
					menuAnimOffset += 11;

				// Draws six bars, or seven when "继续" is present. Each row is 20 pixels lower and 3
				// pixels further right, which gives a stair-step layout.
				for (int i = 0; i < 6 + menuOffset; i++)
				{
					if (i != selectedItem)
					{
						if (i != previousItem)
						{
							g.drawImage(menuImage, 240 - menuAnimOffset + (3 * i), 160 + (20 * i), 0);
						}
						else
						{
							if (slideAnim > 66)
								slideAnim -= 2;
							g.drawImage(menuImage, 240 - slideAnim + (3 * i), 160 + (20 * i), 0);
						}
					}
					else
					{
						if (sliderX < 77)
							sliderX += 2;
						g.drawImage(menuImage, 240 - sliderX + (3 * i), 160 + (20 * i), 0);
					}
				}
				
				// Labels are drawn only after the slide-in ends. The selected label moves 8 pixels
				// left ("名人堂" moves from 10 to 15) to follow its bar.
				if (menuAnimOffset >= 60)
				{
					if (menuOffset == 1)
					{
						if (selectedItem == 0)
							MainCanvas.drawText(g, xPos - 8, 160, "继续", charset, charsetImage);
						else
							MainCanvas.drawText(g, xPos, 160, "继续", charset, charsetImage);
					}
					if (selectedItem == 3 + menuOffset)
						MainCanvas.drawText(g, xPos - 15, 160 + (20 * (3 + menuOffset)), "名人堂", charset, charsetImage);
					else
						MainCanvas.drawText(g, xPos - 10, 160 + (20 * (3 + menuOffset)), "名人堂", charset, charsetImage);

					if (selectedItem == 0 + menuOffset)
						MainCanvas.drawText(g, xPos - 8, 160 + (20 * (0 + menuOffset)), "开始", charset, charsetImage);
					else
						MainCanvas.drawText(g, xPos, 160 + (20 * (0 + menuOffset)), "开始", charset, charsetImage);

					if (selectedItem == 1 + menuOffset)
						MainCanvas.drawText(g, xPos - 8, 160 + (20 * (1 + menuOffset)), "设置", charset, charsetImage);
					else
						MainCanvas.drawText(g, xPos, 160 + (20 * (1 + menuOffset)), "设置", charset, charsetImage);

					if (selectedItem == 2 + menuOffset)
						MainCanvas.drawText(g, xPos - 8, 160 + (20 * (2 + menuOffset)), "帮助", charset, charsetImage);
					else
						MainCanvas.drawText(g, xPos, 160 + (20 * (2 + menuOffset)), "帮助", charset, charsetImage);

					if (selectedItem == 4 + menuOffset)
						MainCanvas.drawText(g, xPos - 8, 160 + (20 * (4 + menuOffset)), "关于", charset, charsetImage);
					else
						MainCanvas.drawText(g, xPos, 160 + (20 * (4 + menuOffset)), "关于", charset, charsetImage);

					if (selectedItem == 5 + menuOffset)
						MainCanvas.drawText(g, xPos - 8, 160 + (20 * (5 + menuOffset)), "退出", charset, charsetImage);
					else
						MainCanvas.drawText(g, xPos, 160 + (20 * (5 + menuOffset)), "退出", charset, charsetImage);
				}
				// Moving up from item 0 wraps to the last item and marks item 0 as previous, so
				// item 0 slides back.
				if ((MainCanvas.pressedKeys & 0x201L) != 0L)
				{ // 上
					previousItem = selectedItem;
					selectedItem--;
					if (selectedItem < 0)
					{
						previousItem = 0;
						selectedItem = (byte) (5 + menuOffset);
					}
					// Restarts both slide animations for the new and the old selection.
					slideAnim = 77;
					sliderX = 66;
				}
				else if ((MainCanvas.pressedKeys & 0x8002L) != 0L)
				{ // 下
					previousItem = selectedItem;
					selectedItem++;
					// Moving down past the last item wraps to 0 and marks the last item as
					// previous.
					if (selectedItem > 5 + menuOffset)
					{
						previousItem = (byte) (5 + menuOffset);
						selectedItem = 0;
					}
					slideAnim = 77;
					sliderX = 66;
				}
				else if ((MainCanvas.pressedKeys & 0x101010L) != 0) // 确认
				{
					// The choice is acted on in the next frame, in stateConfirm. For start and
					// continue, a loading message is painted first so it is visible while the game
					// loads.
					screenState = stateConfirm;

					if (
					((menuOffset == 0) && (selectedItem == 0)) || ((menuOffset == 1) && (selectedItem == 0)) || ((menuOffset == 1) && (selectedItem == 1)))
					{
						g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
						g.setColor(0x000000);
						g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
						g.setColor(0xFFFFFF);
						g.drawString("载入中...", 120, 250, Graphics.TOP | Graphics.HCENTER);
					}
				}

				break;
			}

			case stateConfirm: // 主菜单“继续”“开始”“设置”“帮助”“名人堂”“关于”“退出”
				// Item numbers depend on menuOffset. In the pause menu (menuOffset 1), every item
				// is one higher because "继续" is item 0.
				if (menuOffset == 0)
				{ // 主菜单
					switch (selectedItem)
					{
						case 1:// 游戏-设置
							screenState = stateSettings;
							MainCanvas.stopTrack();
							selectedItem = 0;
							keyPressCount = 0;
							lastKeyTime = 0L;
							blinkTimer = 0;
							break;
						// Resets the state to normal so a later menu visit starts at the list. It
						// also frees GameScene.images[60] and menuImage before asking for garbage
						// collection.
						case 0:// 游戏-开始
							screenState = stateNormal;
							active = false;
							neverPlayed = 0;
							GameScene.images[60] = null;
							menuImage = null;
							System.gc();
							break;
						case 2:// 游戏-帮助
							helpScroll = 0;

							int start = 0;

							helpLines = new Vector(30, 2);
							for (int i = 0; i < helpText.length(); i++)
							{
								char ch = helpText.charAt(i);
								// A line ends when the text from start through i is at least 210
								// pixels wide, at the last character, or at a newline. For
								// example, with "ab\ncd" the newline at index 2 adds "ab", and the
								// next line starts at index 3.
								if ((g.getFont().stringWidth(helpText.substring(start, i + 1)) >= 210) || (i == (helpText.length() - 1)) || (ch == '\n'))
								{
									helpLines.addElement(helpText.substring(start, i));
									if (ch == '\n')
									{
										start = i + 1;
									}
									else
										start = i;
								}
							}

							screenState = stateHelp;
							break;
						case 3:
							screenState = stateRanking;
							// Opens the ranking with no row blinking.
							selectedRank = -1;
							break;
						case 4:
							screenState = stateAbout;
							aboutScroll = 0;
							aboutText = (new String[]{
								"明星制造梦工厂",
								"",
								"晨光互动",
								"荣誉出品",
								"",
								"邮箱：",
								"contact@mail.example",
								"",
								"客服电话：",
								"000－00000000",
								"",
								"制作",
								"示例工作室",
								"开发小组",
								"",
								"",
								"",
								"",
								"",
								"",
								""
							});
							break;
						case 5:// 游戏-退出
							exitRequested = true;
							active = false;
							break;
					}
				}
				else if (menuOffset == 1)
				{ // 游戏中菜单
					switch (selectedItem)
					{
						case 1:// 游戏-开始
							MainCanvas.stopTrack();
							active = false;
							newGame = true;
							neverPlayed = 0;
							GameScene.images[60] = null;
							menuImage = null;
							System.gc();
							break;
						case 0:// 游戏-继续
							MainCanvas.stopTrack();
							active = false;
							// "继续" sets newGame to false and "开始" sets it to true. This is the
							// only difference between the two besides neverPlayed.
							newGame = false;
							GameScene.images[60] = null;
							menuImage = null;
							System.gc();
							break;
						case 2:// 游戏-设置
							screenState = stateSettings;
							MainCanvas.stopTrack();
							selectedItem = 0;
							keyPressCount = 0;
							lastKeyTime = 0L;
							blinkTimer = 0;
							break;
						case 3:// 游戏-帮助
							helpScroll = 0;

							int start2 = 0;

							helpLines = new Vector(30, 2);
							for (int i = 0; i < helpText.length(); i++)
							{
								char ch2 = helpText.charAt(i);
								if ((g.getFont().stringWidth(helpText.substring(start2, i + 1)) >= 210) || (i == (helpText.length() - 1)) || (ch2 == '\n'))
								{
									helpLines.addElement(helpText.substring(start2, i));
									if (ch2 == '\n')
										start2 = i + 1;
									else
										start2 = i;
								}
							}

							screenState = stateHelp;
							break;
						case 4:
							screenState = stateRanking;
							selectedRank = -1;
							break;
						case 5:
							screenState = stateAbout;
							aboutScroll = 0;
							aboutText = (new String[]{
								"明星制造梦工厂",
								"",
								"晨光互动",
								"荣誉出品",
								"",
								"邮箱：",
								"contact@mail.example",
								"",
								"客服电话：",
								"000－00000000",
								"",
								"制作",
								"示例工作室",
								"开发小组",
								"",
								"",
								"",
								"",
								"",
								"",
								""
							});
							break;
						case 6:// 游戏-退出
							exitRequested = true;
							active = false;
							break;
					}
				}
				break;
		}
	}

	/**
	 * Loads the high-score table and settings from record 1 of "GameRMS". Record layout, 76 bytes:
	 * 8 entries of 9 bytes each, then 4 setting bytes (spareSetting, soundSetting, sfxLevel,
	 * neverPlayed). Each entry is a 4-byte little-endian score, 3 name bytes, a days byte and an area
	 * byte: 8 × 9 + 4 = 76.
	 */
	public static void loadRecords()
	{
		RecordStore recordStore = null;
		try
		{
			// Open/create record store
			recordStore = RecordStore.openRecordStore(STORE_NAME, true);

			// A store with records is read from record 1. An empty store means first run, and
			// defaults are written.
			if (recordStore.getNumRecords() > 0)
			{
				byte[] data = recordStore.getRecord(1); // ID=1

				// Ensure data is valid
				if (data.length < 76)
				{ // Check for minimum size
					try
					{
						recordStore.closeRecordStore();
						RecordStore.deleteRecordStore(STORE_NAME);
					}
					catch (Exception ex)
					{
					}
					throw new Exception(); // the catch below sets the defaults
				}

				int pos = 0;
				for (int i = 0; i < 8; i++)
				{
					// Rebuilds a little-endian int. For example, the bytes 100, 0, 0, 0 give 100.
					rankScores[i] = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8) | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
					pos += 4;
					// Name bytes are decoded with the platform default encoding.
					rankNames[i] = new String(data, pos, 3);
					pos += 3;
					// The cast sign-extends, so a stored day value above 127 comes back negative.
					rankDays[i] = (byte) (data[pos] & 0xFF);
					pos++;
					rankAreas[i] = (byte) (data[pos] & 0xFF);
					pos++;
				}

				spareSetting = data[pos];
				pos++;
				soundSetting = data[pos];
				pos++;
				sfxLevel = data[pos];
				pos++;
				neverPlayed = data[pos];
				pos++;
			}
			else
			{ // 首次打开程序 无保存数据
				// Writes the defaults right away so saveRecords later finds record 1 to overwrite.
				// neverPlayed keeps its current field value.
				int i;
				for (i = 0; i < 8; i++)
				{
					rankScores[i] = defaultScores[i];
					rankDays[i] = defaultDays[i];
					rankNames[i] = defaultNames[i];
					rankAreas[i] = defaultAreas[i];
				}
				spareSetting = 2;
				soundSetting = 3;
				sfxLevel = 1;
				byte newRecord[] = new byte[76];
				int pos = 0;
				for (i = 0; i < 8; i++)
				{
					int score = rankScores[i];
					newRecord[pos] = (byte) (score & 0xFF);
					newRecord[pos + 1] = (byte) ((score >> 8) & 0xFF);
					newRecord[pos + 2] = (byte) ((score >> 16) & 0xFF);
					newRecord[pos + 3] = (byte) ((score >> 24) & 0xFF);
					pos += 4;
					// Each name character keeps only its low 8 bits, so three characters fit in
					// three bytes.
					newRecord[pos] = (byte) rankNames[i].charAt(0);
					newRecord[pos + 1] = (byte) rankNames[i].charAt(1);
					newRecord[pos + 2] = (byte) rankNames[i].charAt(2);
					pos += 3;
					newRecord[pos] = (byte) rankDays[i];
					pos++;
					newRecord[pos] = rankAreas[i];
					pos++;
				}
				newRecord[pos] = spareSetting;
				pos++;
				newRecord[pos] = soundSetting;
				pos++;
				newRecord[pos] = sfxLevel;
				pos++;
				newRecord[pos] = neverPlayed;
				pos++;
				recordId = recordStore.addRecord(newRecord, 0, newRecord.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception ex)
		{
			// On any failure, the store is closed and deleted so the next load starts empty, and
			// the table is reset to the defaults.
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
					recordStore = null;
					RecordStore.deleteRecordStore(STORE_NAME);
				}
				catch (Exception ex1)
				{
				}
			}
			for (int i = 0; i < 8; i++)
			{
				rankScores[i] = defaultScores[i];
				rankDays[i] = defaultDays[i];
				rankNames[i] = defaultNames[i];
				rankAreas[i] = defaultAreas[i];
			}
		}
	}

	public static void saveRecords()
	{
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(STORE_NAME, true);
			// Uses the same 76-byte layout that loadRecords reads.
			byte data[] = new byte[76];
			int pos = 0;
			for (int i = 0; i < 8; i++)
			{
				int score = rankScores[i];
				data[pos] = (byte) (score & 0xFF);
				data[pos + 1] = (byte) ((score >> 8) & 0xFF);
				data[pos + 2] = (byte) ((score >> 16) & 0xFF);
				data[pos + 3] = (byte) ((score >> 24) & 0xFF);
				pos += 4;
				data[pos] = (byte) rankNames[i].charAt(0);
				data[pos + 1] = (byte) rankNames[i].charAt(1);
				data[pos + 2] = (byte) rankNames[i].charAt(2);
				pos += 3;
				data[pos] = (byte) rankDays[i];
				pos++;
				data[pos] = rankAreas[i];
				pos++;
			}

			data[pos] = spareSetting;
			pos++;
			data[pos] = soundSetting;
			pos++;
			data[pos] = sfxLevel;
			pos++;
			data[pos] = neverPlayed;
			pos++;

			// Overwrites record 1 when the store already has a record, and adds a new one
			// otherwise.
			if (recordStore.getNumRecords() > 0)
			{
				recordStore.setRecord(1, data, 0, data.length);
			}
			else
			{
				recordId = recordStore.addRecord(data, 0, data.length);
			}

			recordStore.closeRecordStore();
		}
		catch (Exception ex)
		{
			// If openRecordStore itself failed, recordStore is null here. The close call then
			// throws, and the inner catch absorbs it.
			try
			{
				recordStore.closeRecordStore();
				recordStore = null;
			}
			catch (Exception ex1)
			{
			}
		}
	}

	public void drawSoundOption(Graphics g)
	{
		MainCanvas.drawText(g, 65, 110, "音量", charset, charsetImage);
		g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);

		g.setColor(0xFFFFFF);
		// Any positive value shows "开". A negative value draws neither label.
		if (soundSetting > 0)
		{
			g.drawString("开", 150, 105, 0);
		}
		else if (soundSetting == 0)
		{
			g.drawString("关", 150, 105, 0);
		}

		// Each left soft key press flips sound on or off and saves all records immediately.
		if ((MainCanvas.pressedKeys & MainCanvas.KEY_LEFT_SOFT) != 0L)
		{
			if (soundSetting > 0)
			{
				soundSetting = 0;
			}
			else if (soundSetting == 0)
			{
				soundSetting = 3;
			}

			saveRecords();
		}
	}

	public static void drawHelp(Graphics g)
	{
		MainCanvas.drawText(g, 106, 6, "帮助", charset, charsetImage);
		g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);

		// Number of help lines that fit in 260 pixels with the current font height.
		int visibleLines = 260 / g.getFont().getHeight();
		g.setColor(16777215);
		for (int i = helpScroll; (i < helpScroll + visibleLines) && (i < helpLines.size()); i++)
		{
			g.drawString((String) helpLines.elementAt(i), 10, 30 + (g.getFont().getHeight() * (i - helpScroll)) + 4, 0);
		}

		// A down arrow shows while more lines lie below the window, and an up arrow shows once
		// scrolled.
		if (helpLines.size() - helpScroll > visibleLines)
		{
			g.drawLine(225, 278, 221, 274);
			g.drawLine(225, 274, 225, 278);
			g.drawLine(226, 274, 226, 278);
			g.drawLine(226, 278, 230, 274);
		}
		if (helpScroll > 0)
		{
			g.drawLine(225, 26, 221, 30);
			g.drawLine(226, 26, 226, 31);
			g.drawLine(225, 26, 225, 31);
			g.drawLine(226, 26, 230, 30);
		}

		// Scrolls one line per frame while a key is held. The bottom limit keeps the last page
		// full.
		if ((MainCanvas.pressedKeys & 0x201L) != 0L)
		{
			if (helpScroll > 0)
				helpScroll--;
		}
		else if (((MainCanvas.pressedKeys & 0x8002L) != 0L) && (helpScroll < (helpLines.size() - visibleLines)))
		{
			helpScroll++;
		}
	}

	/**
	 * Draws ASCII text from glyphImage, a vertical strip of 8×12 glyphs starting at the space
	 * character. Each character advances by its entry in charWidths.
	 */
	public static void drawText(Graphics g, String text, int startX, int startY)
	{
		int currentX = startX;

		for (int i = 0; i < text.length(); i++)
		{
			int charIndex = text.charAt(i);
			// Converts the character code to a glyph index. For example, 'A' (65) becomes 33,
			// which is drawn from y 396 of the strip.
			charIndex -= 32;

			MainCanvas.drawClippedSprite(g, glyphImage, currentX, startY, 0, charIndex * 12, 8, 12);

			currentX += charWidths[charIndex];
		}
	}

	/**
	 * Clears the screen, draws the dark top band and two gray divider lines, and adds soft-key
	 * flags in the bottom corners. Mode 2 (settings) shows both the left and right flags; other
	 * modes show only the right one.
	 */
	public static void drawFrame(Graphics g, int mode)
	{
		g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, 240, 25);
		g.fillRect(0, 197, 240, 11);

		g.setColor(102, 102, 102);

		g.drawLine(0, 25, 240, 25);
		g.drawLine(0, 304, 240, 304);

		if (mode == 2)
		{
			// Source x 12 is the right-corner flag frame, and source x 0 is the left one.
			MainCanvas.drawClippedSprite(g, flagImage, 228, 308, 12, 0, 12, 11);
			MainCanvas.drawClippedSprite(g, flagImage, 0, 308, 0, 0, 12, 11);
		}
		else
		{
			MainCanvas.drawClippedSprite(g, flagImage, 228, 308, 12, 0, 12, 11);
		}
	}

}
