/*
 * Draws and steps the mini-game and result screens of a 240x320 game, one frame per call: a catch
 * stage, a timed pose-matching stage, a falling-item run stage, a two-page training menu, and
 * success and failure screens. Each handler loads the images it needs into the shared static
 * images array when a slot is null. It then reads ByteReader.pressedKeys and passes control on by
 * writing a state number into nextState rather than calling another screen. Stage progress lives
 * in instance fields that persist between frames, so each handler resets its own counters and
 * frees its images before it switches state. When a stage finishes it adjusts a stat of
 * dresses[bytesCount] within the caps in levelLimits and records in active whether the stat
 * changed.
 */
package dream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

	private static final byte STATE_SHOP = 27;
	public char[] charBuffer = new char[3];
	/**
	 * Target state written by the handlers below, such as 1 for leaving a stage, 17 after a stage
	 * is completed, 28 from the 0x10 key and 33 when energy runs out; reading it is left to other
	 * code.
	 */
	private byte nextState = 0;

	// --- 数字显示 ---
	private Image digitsImage;
	private Image maxNumImage;
	/**
	 * Shared image slots indexed by resource number, so slot 55 holds /res/55.png; stages null
	 * their slots and call System.gc when they exit so the memory can be reclaimed.
	 */
	public static Image[] images;
	private static Image backgroundImage;
	private static Image faceImage;
	private static Image overlayImage;
	/**
	 * Cleared whenever the training menu or a stage returns its panel to the default position.
	 */
	private static boolean choiceMade;
	/**
	 * Scales stage speed and length: the catch projectile moves 2+difficulty px per frame, run
	 * items fall difficulty+5 px, and the timed game lasts 100*(difficulty+1) frames;
	 * drawTrainingMenu copies bonus into it when a plan is confirmed.
	 */
	private int difficulty = 1;
	/**
	 * Set when a completed stage raised or lowered a dress stat and cleared when the stat was
	 * already at its limit, so later code can tell whether the reward applied.
	 */
	private static boolean active;
	private boolean pending = false;
	private Image resultImage = null;
	private Sprite primaryButton;
	private Sprite secondaryButton;
	private Sprite property;
	private Sprite saleMark;
	private boolean active2 = true;
	private boolean firstRun = true;
	private Sprite player = null;
	private Sprite[] dresses = new Sprite[11];
	private boolean dirty;
	/**
	 * Per-dress caps read as levelLimits[bytesCount][n]: column 1 caps updateTime, column 2 caps
	 * frameTime, and column 3 bounds the sum elapsed+updateTime+frameTime.
	 */
	private static final long[][] levelLimits;
	/**
	 * Index of the current dress into both dresses and levelLimits; every stage exit sets it back
	 * to 0.
	 */
	private static int bytesCount;
	Sprite animator = new Sprite();
	private static long bonusTotal;
	/**
	 * Extra amount added to a stat on top of the base step of 1, so a bonus of 2 raises it by 3;
	 * leaving a stage early resets it to 0.
	 */
	int bonus = 0;
	int panelX = 107;
	int panelY = 60;
	int panelWidth = 0;
	int panelOffset = 0;
	int frameCounter = 0;
	int pendingAction = -1;
	/**
	 * True while the catch stage has a live projectile and target; clearing it makes the next
	 * frame spawn a fresh pair.
	 */
	private static boolean autoPlay;
	Sprite target;
	Sprite projectile;
	int counter;
	int delay = 0;
	int menuIndex2 = 0;
	int currentAction = -1;
	int energy = 10;
	/**
	 * Pose timer for drawTimedGame; it starts at 59 so that the first frame's increment reaches 60
	 * and picks a pose at once.
	 */
	int panelHeight = 59;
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
	Sprite[] obstacles;
	int obstacleCount;
	Sprite runner;
	int successCount;
	boolean dirtyFlag = false;
	public static byte[][] backgroundRows;
	private static int nextEventId;

    /**
     * Runs one frame of the catch stage: a projectile crosses the screen, hitting the fixed sprite
     * at (230,180) scores a point, and touching the moving target costs two.
     */
    private void drawCatchStage(Graphics graphics) {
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
        graphics.fillRect(0, 0, 240, 320);
        // Eight columns by eleven rows of 32px tiles cover 256x352, which is more than the screen;
        // the fifth argument cycles 0, 32, 64 with (x+y)%3 to form a repeating diagonal.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 11; y++) {
                ByteReader.drawClippedSprite(graphics, faceImage, x * 32, y * 32, (x + y) % 3 * 32, 0, 32, 32);
            }
        }
        // Restores the full-screen clip so the labels and sprites drawn next are not cut to an
        // earlier clip.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("帮助", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", 240, 315, Graphics.BOTTOM | Graphics.RIGHT);
        Sprite target2 = new Sprite();
		// The first value handed to init matches the images slot loaded above.
		target2.init(new int[]{55,0,0,30,48});
        target2.render(target2.posX, target2.posY);
		// One icon per point, stacked 3px apart upward from y=39, so ten points reach y=12.
		for(int idx = 0; idx < this.counter; ++idx) {
			Sprite progressIcon = new Sprite();
			progressIcon.init(new int[]{55,2,0,30,39-idx*3});
			progressIcon.render(progressIcon.posX,progressIcon.posY);
		}
        Sprite target3 = new Sprite();
		target3.init(new int[]{57,0,0,230,180});
        target3.render(target3.posX, target3.posY);
		// A new pair is spawned only after the previous one was discarded: the projectile enters
		// at x=26 with a random y in 80..300, and the target at a random x in 50..260 with y=180.
		if(!autoPlay) {
			this.projectile = new Sprite();
			this.projectile.init(new int[]{57,1,0,26,0});
			this.projectile.posY = (short)ByteReader.randomInRange(80,300);
			this.target = new Sprite();
			this.target.init(new int[]{57,2,0,0,0});
			this.target.posX = (short)ByteReader.randomInRange(50,260);
			this.target.posY = 180;
			autoPlay = true;
		}
		// With difficulty 1 the projectile drifts 3px right and 3px down each frame before any key
		// adjustments.
		this.projectile.posX += (2+this.difficulty);
		this.projectile.posY += 3;
        this.projectile.render(projectile.posX, projectile.posY);
        this.target.render(this.target.posX, this.target.posY);
		// Leaving the screen discards both sprites without scoring, and autoPlay=false makes the
		// next frame respawn them.
		if(this.projectile.posX > 240 || this.projectile.posY > 320 || this.projectile.posY < 0) {
            this.projectile = null;
            this.target = null;
            System.gc();
			autoPlay = false;
		} else if(this.projectile.collidesWith(target3)) {
			if(this.firstRun) {
				this.firstRun = false;
			}
			++this.counter;
            this.projectile = null;
            this.target = null;
            System.gc();
			autoPlay = false;
			// Ten points end the stage. It frees the stage images, requests state 17, and raises
			// updateTime by bonus+1 only while it is below its cap and the three-stat sum is below
			// column 3. For example, a cap of 5 takes updateTime from 4 to 5 with active true; if
			// updateTime is already 5, it stays 5 and active becomes false.
			if(this.counter >= 10) {
				this.player.posX = 304;
				this.player.posY = 314;
				this.counter = 0;
				faceImage = null;
				images[57] = null;
				images[55] = null;
				System.gc();
				this.nextState = 17;
				if((this.dresses[bytesCount].updateTime < levelLimits[bytesCount][1] && this.dresses[bytesCount].elapsed+this.dresses[bytesCount].updateTime+this.dresses[bytesCount].frameTime < levelLimits[bytesCount][3])) {
					active = true;
					this.dresses[bytesCount].updateTime += (this.bonus + 1);
				} else {
					active = false;
				}
				// Clamps an overshoot, such as a bonus step that carried updateTime past its cap.
				if(this.dresses[bytesCount].updateTime > levelLimits[bytesCount][1]) {
					this.dresses[bytesCount].updateTime = levelLimits[bytesCount][1];
				}
				bytesCount = 0;
			}
        } else if (this.projectile.collidesWith(this.target)) {
			// The penalty is floored at zero, and the early return skips key handling for this
			// frame.
			this.counter -= 2;
			autoPlay = false;
			if(this.counter<0) {
				this.counter = 0;
			}
			return;
		}
        // Keys move only an existing projectile, because a frame that scored or missed has already
        // nulled it.
        if ((ByteReader.pressedKeys & 0x2008L) != 0L) {
			if(this.projectile != null) {
				this.projectile.posX += 2;
			}
        } else if(ByteReader.isHeld(513, true)) {
			if(this.projectile != null) {
				this.projectile.posY -= 6;
			}
        } else if ((ByteReader.pressedKeys & 0x8002L) != 0L) {
			if(this.projectile != null) {
				this.projectile.posY += 2;
			}
        } else if ((ByteReader.pressedKeys & 0x20L) != 0L) {
            this.nextState = 1;
			bytesCount = 0;
			this.player.posX = 304;
			this.player.posY = 314;
			this.counter = 0;
			faceImage = null;
			images[57] = null;
			images[55] = null;
			System.gc();
			this.bonus = 0;
			autoPlay = false;
        } else if ((ByteReader.pressedKeys & 0x10L) != 0L) {
            this.nextState = 28;
        }
    }

    
	/**
	 * Training menu in two pages selected by delay: page 0 chooses between the two training types,
	 * and page 1 confirms a plan via drawUpgradeMenu.
	 */
	private void drawTrainingMenu(Graphics graphics) {
            if (this.delay == 0) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                this.panelY = 55;
                this.panelY = 100;
                this.drawDialogClosed(graphics);
                // The clip width works out to panelWidth, so the text is confined to the currently
                // open width of the panel.
                graphics.setClip(this.panelX + 10, this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 60);
                graphics.setColor(192, 53, 189);
                // The highlight bar sits behind whichever of the two entries menuIndex2 selects,
                // at y 115 or 145.
                if (this.menuIndex2 == 0) {
                    graphics.fillRect(75, 115, 85, 18);
                } else {
                    graphics.fillRect(75, 145, 85, 18);
                }
                graphics.setColor(0xffffff);
                graphics.drawString("减肥训练", 80, 115, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("增肥训练", 80, 145, Graphics.TOP | Graphics.LEFT);
                // Up and down wrap between the two entries, so moving up from 0 selects 1.
                if ((ByteReader.pressedKeys & 0x201L) != 0L) {
                    --this.menuIndex2;
                    if (this.menuIndex2 < 0) {
                        this.menuIndex2 = 1;
                    }
                } else if ((ByteReader.pressedKeys & 0x8002L) != 0L) {
                    ++this.menuIndex2;
                    if (this.menuIndex2 > 1) {
                        this.menuIndex2 = 0;
                    }
                } else if ((ByteReader.pressedKeys & 0x101010L) != 0L) {
                    nextEventId = this.menuIndex2;
                    ++this.delay;
                    this.menuIndex2 = 0;
                } else if ((ByteReader.pressedKeys & 0x20L) != 0L) {
                    nextState = 1;
                    this.player.posX = 348;
                    this.player.posY = 74;
					this.panelX = 107;
					this.panelY = 60;
					this.panelWidth = 0;
					choiceMade = false;
                }
            } else {
                this.panelY = 40;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                this.drawDialogOpen(graphics);
                graphics.setClip(this.panelX + 10, this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 147);
                graphics.setColor(0xffffff);
                if (nextEventId == 0) {
                    graphics.drawString("是否进行减肥训练", 120, 50, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString("是否进行增肥训练", 120, 50, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.drawString("请选择方案：", 120, 70, Graphics.TOP | Graphics.HCENTER);
                this.drawUpgradeMenu(graphics);
				// Confirming copies bonus into difficulty before requesting state 34, so the plan
				// picked here sets the speed and length of the next stage; all panel state is
				// reset so the menu reopens on page 0.
				if ((ByteReader.pressedKeys & 0x101010L) != 0L) {
                    this.nextState = 34;
					overlayImage = null;
					System.gc();
					this.panelX = 107;
					this.panelY = 60;
					this.panelWidth = 0;
					this.panelOffset = 0;
					this.difficulty = this.bonus;
					choiceMade = false;
                    this.menuIndex2 = 0;
					this.delay = 0;
                } else if ((ByteReader.pressedKeys & 0x20L) != 0L) {
                    this.nextState = 1;
					overlayImage = null;
					System.gc();
                    this.player.posX = 348;
                    this.player.posY = 74;
					this.panelX = 107;
					this.panelY = 60;
					this.panelWidth = 0;
					this.panelOffset = 0;
					this.bonus = 0;
					choiceMade = false;
					this.menuIndex2 = 0;
					this.delay = 0;
				}
            }

	}

    
    /**
     * Runs one frame of the pose-matching stage: a random pose is shown and the player must press
     * the matching key, while an energy bar drains on mismatches and a countdown runs to the end
     * of the stage.
     */
    private void drawTimedGame(Graphics graphics) {
        Sprite bestTap = null;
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
        graphics.fillRect(0, 0, 240, 320);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 11; y++) {
                ByteReader.drawClippedSprite(graphics, faceImage, x * 32, y * 32, (x + y) % 3 * 32, 0, 32, 32);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("帮助", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", 210, 315, Graphics.BOTTOM | Graphics.RIGHT);
        Sprite target2 = new Sprite();
		target2.init(new int[]{55,0,0,226,320});
        target2.render(target2.posX, target2.posY);
		Sprite target3 = new Sprite();
		target3.init(new int[]{55,1,1,18,36});
        target3.render(target3.posX, target3.posY);
		// Energy, from 0 to 10, is drawn as a stack of icons 3px apart upward from y=313.
		for(int idx = 0; idx < this.energy; ++idx) {
			Sprite energyIcon = new Sprite();
			energyIcon.init(new int[]{55,2,0,226,313-idx*3});
			energyIcon.render(energyIcon.posX,energyIcon.posY);
		}
        Sprite target4 = new Sprite();
		target4.init(new int[]{56,0,0,120,160});
        target4.render(target4.posX, target4.posY);
        ++this.panelHeight;
		// a new pose is picked every 60 frames
		if(this.panelHeight == 60) {
            this.currentAction = ByteReader.randomInRange(0, 2);
			this.panelHeight = 0;
		}
		// Pose 0, 1 or 2 picks a frame from image 56; -1 shows no pose overlay.
		switch(this.currentAction) {
		case 0:
            bestTap = new Sprite();
			bestTap.init(new int[]{56,1,0,118,145});
            bestTap.render(bestTap.posX, bestTap.posY);
			break;
		case 1:
            bestTap = new Sprite();
			bestTap.init(new int[]{56,2,0,113,155});
            bestTap.render(bestTap.posX, bestTap.posY);
			break;
		case 2:
            bestTap = new Sprite();
			bestTap.init(new int[]{56,3,0,123,155});
            bestTap.render(bestTap.posX, bestTap.posY);
			break;
		default:
			break;
		}
		// pendingAction holds the key read at the end of the previous frame, so input is judged
		// one frame late. A mismatch drains 1 energy only on frames where panelHeight is a
		// multiple of 5, while a match adds 2 per frame; both are clamped to 0..10.
		if(this.currentAction != this.pendingAction) {
			if(this.panelHeight % 5 == 0) {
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
        // reaching it the stage decrements startTime and raises frameTime by bonus+1 under the
        // same cap test the catch stage uses for updateTime, with column 2 as the cap.
        if (this.frameCounter == 100 * (this.difficulty + 1)) {
			if(this.firstRun) {
				this.firstRun = false;
			}
            this.player.posX = 348;
            this.player.posY = 74;
            this.panelHeight = 59;
            this.currentAction = -1;
            this.energy = 10;
            this.frameCounter = 0;
            this.countdown = 0;
            faceImage = null;
            images[56] = null;
            images[55] = null;
            System.gc();
            this.nextState = 17;
			this.dresses[bytesCount].startTime--;
			if((this.dresses[bytesCount].frameTime < levelLimits[bytesCount][2] && this.dresses[bytesCount].elapsed+this.dresses[bytesCount].updateTime+this.dresses[bytesCount].frameTime < levelLimits[bytesCount][3])) {
				active = true;
				this.dresses[bytesCount].frameTime += (this.bonus + 1);
			} else {
				active = false;
			}
			if(this.dresses[bytesCount].frameTime > levelLimits[bytesCount][2]) {
				this.dresses[bytesCount].frameTime = levelLimits[bytesCount][2];
			}
			bytesCount = 0;
		} else if ((this.frameCounter) % (10 * (this.difficulty + 1)) == 0) {
			this.countdown = 10 - this.frameCounter / (10 * (this.difficulty + 1));
			if(this.countdown < 0) {
				this.countdown = 0;
			}
		}
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0, 0, 0);
        // Blanks the 20x20 box behind the countdown so the old digits do not show through.
        graphics.fillRect(6, 8, 20, 20);
        this.drawNumber(10, 12, this.countdown, graphics);
		// The three key groups map to poses 1, 2 and 0, in the same order as the switch above.
		if(ByteReader.wasPressed(2052, true)) {
			this.pendingAction = 1;
		} else if(ByteReader.wasPressed(8200, true)) {
			this.pendingAction = 2;
		} else if(ByteReader.wasPressed(513, true)) {
			this.pendingAction = 0;
        } else if ((ByteReader.pressedKeys & 0x20L) != 0L) {
            this.nextState = 1;
			bytesCount = 0;
			this.player.posX = 348;
			this.player.posY = 74;
            this.panelHeight = 59;
            this.currentAction = -1;
            this.energy = 10;
            this.frameCounter = 0;
            this.countdown = 0;
            faceImage = null;
            images[56] = null;
            images[55] = null;
            System.gc();
			this.bonus = 0;
			return;
        } else if ((ByteReader.pressedKeys & 0x10L) != 0L) {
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
        int imageWidth = digitsImage.getWidth() / 10;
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
            // The clip exposes one glyph cell; the strip is shifted left by digit*imageWidth so
            // the wanted glyph falls inside it.
            graphics.setClip(x + ((j - leadingZeros) * imageWidth), y, imageWidth, digitHeight);
            graphics.drawImage(digitsImage, x + (j - leadingZeros) * imageWidth - digitValues[j] * imageWidth, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Same digit layout and leading-zero rule as drawNumber, drawn from maxNumImage instead.
     */
    private void drawSmallNumber(int x, int y, long number, Graphics graphics) {
        int leadingZeros = 0;
        int imageWidth = maxNumImage.getWidth() / 10;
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
            graphics.setClip(x + ((j - leadingZeros) * imageWidth), y, imageWidth, digitHeight);
            graphics.drawImage(maxNumImage, x + (j - leadingZeros) * imageWidth - digitValues[j] * imageWidth, y, Graphics.LEFT | Graphics.TOP);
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
        graphics.fillRect(0, 0, 240, 320);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 11; y++) {
                ByteReader.drawClippedSprite(graphics, resultImage, x * 32, y * 32, (x + y) % 3 * 32, 0, 32, 32);
            }
        }
        if (this.primaryButton == null) {
            this.primaryButton = new Sprite();
			this.primaryButton.init(new int[]{43,0,0,120,150});
        }
        this.primaryButton.render(this.primaryButton.posX, this.primaryButton.posY);
        if (this.secondaryButton == null) {
            this.secondaryButton = new Sprite();
			this.secondaryButton.init(new int[]{44,0,0,120,190});
        }
        this.secondaryButton.setAnimation(0);
        this.secondaryButton.render(this.secondaryButton.posX, this.secondaryButton.posY);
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
        graphics.fillRect(0, 0, 240, 320);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 11; y++) {
                ByteReader.drawClippedSprite(graphics, resultImage, x * 32, y * 32, (x + y) % 3 * 32, 0, 32, 32);
            }
        }
        if (this.primaryButton == null) {
            this.primaryButton = new Sprite();
			this.primaryButton.init(new int[]{45,0,0,120,210});
        }
        this.primaryButton.render(this.primaryButton.posX, this.primaryButton.posY);
        if (this.secondaryButton == null) {
            this.secondaryButton = new Sprite();
			this.secondaryButton.init(new int[]{46,0,0,120,30});
        }
        this.secondaryButton.setAnimation(0);
        this.secondaryButton.render(this.secondaryButton.posX, this.secondaryButton.posY);
        if (this.property == null) {
            this.property = new Sprite();
			this.property.init(new int[]{46,0,0,95,60});
        }
        this.property.setAnimation(0);
        this.property.render(this.property.posX, this.property.posY);
        if (this.saleMark == null) {
            this.saleMark = new Sprite();
			this.saleMark.init(new int[]{46,0,0,150,55});
        }
        this.saleMark.setAnimation(0);
        this.saleMark.render(this.saleMark.posX, this.saleMark.posY);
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
        graphics.fillRect(0, 0, 240, 320);
        for (int x = 0; x < 8; x++) {
            for (int y = 0;  y < 11;  y++) {
                ByteReader.drawClippedSprite(graphics, faceImage, x * 32, y * 32, (x + y) % 3 * 32, 0, 32, 32);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("帮助", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", 210, 315, Graphics.BOTTOM | Graphics.RIGHT);
        Sprite target2 = new Sprite();
		target2.init(new int[]{55,0,0,226,320});
        target2.render(target2.posX, target2.posY);
		for(int idx = 0; idx < this.successCount; ++idx) {
			Sprite successIcon = new Sprite();
			successIcon.init(new int[]{55,2,0,226,313-idx*3});
			successIcon.render(successIcon.posX,successIcon.posY);
		}
		// The runner uses image 51 or 53 depending on autoUpdate of the current dress; six lanes
		// are created empty.
		if(this.spawnPending) {
            this.runner = new Sprite();
			if(this.dresses[bytesCount].autoUpdate) {
				this.runner.init(new int[]{51,4,0,120,320});
			}else {
				this.runner.init(new int[]{53,4,0,120,320});
			}
			this.obstacleCount = 6;
			this.obstacles = new Sprite[this.obstacleCount];
			this.spawnPending = false;
		}
        // frameCounter is shared with drawTimedGame, which sets it back to 0 when it ends or
        // exits.
        ++this.frameCounter;
		// every 15 frames empty lanes may get a new falling item
		if(this.frameCounter == 15) {
			this.frameCounter = 0;
			for(int idx = 0; idx < this.obstacleCount; ++idx) {
				if(this.obstacles[idx] == null) {
					int obstacleType = ByteReader.randomInRange(0, 2);
					if(obstacleType == 0) {
						int spawnX = (32 * (idx + 1));
                        this.obstacles[idx] = new Sprite();
						this.obstacles[idx].init(new int[]{58,0,0,spawnX,0});
					} else if(obstacleType == 1) {
						int spawnX = (32 * (idx + 1));
                        this.obstacles[idx] = new Sprite();
						this.obstacles[idx].init(new int[]{58,1,0,spawnX,0});
					}
				}
			}
		}
		for(int idx = 0; idx < this.obstacleCount; ++idx) {
			if(this.obstacles[idx] != null) {
				// At difficulty 1 items fall 6px per frame and take about 54 frames to pass y=320.
				this.obstacles[idx].posY += (this.difficulty + 5);
                this.obstacles[idx].render(this.obstacles[idx].posX, this.obstacles[idx].posY);
				if(this.obstacles[idx].posY > 320) {
					this.obstacles[idx] = null;
				} else if(this.obstacles[idx].collidesWith(this.runner)) {
					// A good item adds a point and a bad one removes a point, floored at 0; either
					// way the item is removed after the collision.
					if(this.obstacles[idx].startFrame == 0) {
						++this.successCount;
						// Ten points end the stage. It clears the lanes, frees its images, and
						// requests state 17. It also adds bonus to startTime and changes frameTime
						// by bonus+1 under the column 2 and column 3 limit test. The return skips
						// the rest of the frame because the lanes were just cleared.
						if(this.successCount >= 10) {
							if(this.firstRun) {
								this.firstRun = false;
							}
                            this.player.posX = 348;
                            this.player.posY = 74;
							this.successCount = 0;
							for(int idx2 = 0; idx2 < this.obstacleCount; ++idx2) {
								this.obstacles[idx2] = null;
							}
							faceImage = null;
							images[58] = null;
							images[55] = null;
							System.gc();
                            this.spawnPending = true;
                            this.nextState = 17;
							this.dresses[bytesCount].startTime += this.bonus;
							if((this.dresses[bytesCount].frameTime < levelLimits[bytesCount][2] && this.dresses[bytesCount].elapsed+this.dresses[bytesCount].updateTime+this.dresses[bytesCount].frameTime < levelLimits[bytesCount][3])) {
								active = true;
								this.dresses[bytesCount].frameTime -= (this.bonus + 1);
							} else {
								active = false;
							}
							if(this.dresses[bytesCount].frameTime > levelLimits[bytesCount][2]) {
								this.dresses[bytesCount].frameTime = levelLimits[bytesCount][2];
							}
							bytesCount = 0;
							return;
						}
					} else if(this.obstacles[idx].startFrame == 1) {
						--this.successCount;
						if(this.successCount < 0) {
							this.successCount = 0;
						}
					}
					this.obstacles[idx] = null;
				}
			}
		}
        // Steering sets a 3px step left or right and a facing layer; the switch below maps layer 2
        // to animation 3 and layer 3 to animation 2.
        if ((ByteReader.pressedKeys & 0x804L) != 0L) {
            this.runner.hitPadX = -3;
            this.runner.hitPadY = 0;
            this.runner.layer = 2;
        } else if ((ByteReader.pressedKeys & 0x2008L) != 0L) {
            this.runner.hitPadX = 3;
            this.runner.hitPadY = 0;
            this.runner.layer = 3;
        } else if ((ByteReader.pressedKeys & 0x20L) != 0L) {
			// Unlike the other stages, exiting here also calls ByteReader.playTrack(0) before
			// resetting.
			ByteReader.playTrack(0);
            this.player.posX = 348;
            this.player.posY = 74;
			this.successCount = 0;
			for(int idx2 = 0; idx2 < this.obstacleCount; ++idx2) {
				this.obstacles[idx2] = null;
			}
			faceImage = null;
			images[58] = null;
			images[55] = null;
			System.gc();
            this.spawnPending = true;
            this.nextState = 1;
			bytesCount = 0;
			this.bonus = 0;
			return;
        } else if ((ByteReader.pressedKeys & 0x10L) != 0L) {
            this.nextState = 28;
        }
        switch (this.runner.layer) {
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
            this.runner.hitPadX = 3;
            this.runner.hitPadY = 0;
            this.runner.layer = 3;
		} else if(this.runner.posX + 35 > 240) {
            this.runner.hitPadX = -3;
            this.runner.hitPadY = 0;
            this.runner.layer = 2;
		}
        // The step chosen by keys or the edge check is applied each frame, so the runner keeps
        // moving in its last direction.
        this.runner.move(this.runner.hitPadX, this.runner.hitPadY);
        this.runner.render(this.runner.posX, this.runner.posY);
	}

    
}
