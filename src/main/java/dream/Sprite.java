/*
 * Game object pairing a position with an Animator that plays one of the shared animations, which
 * loadAnimation parses from raw bytes into a static table. init() must run before update(),
 * render() or collision tests because it creates the Animator and hit box; reset() drops them
 * again. Each update() applies drift, advances the animator one tick and, only when a new box
 * record was loaded, rebuilds hitBox from that record's first box, mirrored by flipFlags.
 * Collision compares hit boxes offset by position, plus stepX and stepY for this sprite.
 */
package dream;

public class Sprite 
{
	/**
	 * Shared by every sprite and indexed by animation slot 0 to 62; loadAnimation never replaces a
	 * filled slot.
	 */
	public static AnimationData[] animations = new AnimationData[63];

    	public short posX = 0;
    	public short posY = 0;
    	public short counter = 0;
    	public short phase = 0;
    	public short[] indexTable = new short[8];
    	public short[] slots = new short[8];
    	public boolean active = false;
    	public boolean isBought = false;
    	public boolean enabled = true;
    	public byte walkDir = 0;
    	public byte state = 0;
    	public byte kind = 0;
    	public short frameTimer = 0;
    	public byte dir = 0;
    	public short startFrame = -1;
    	public int seqId = -1;
    	public int sourceIndex = -1;
    	public byte priority = -1;
    	public short currentAnim = -1;
    	public byte mirror = 0;
    	public short frameIndex = 0;
    	/**
    	 * Extra offset added to this sprite's own box in overlaps(), but not to the other sprite's
    	 * box.
    	 */
    	public short stepX = 0;
    	public short stepY = 0;
    	public short prevAnim = -1;
    	public short patrolRoute = -1;
    	public byte animMode = -1;
    	public short itemPrice = 0;
    	public boolean isMale = true;
    	public long heightCm = 0;
    	public long weightKg = 0;
    	public long actingSkill = 0;
    	public long singingSkill = 0;
    	public long figureSkill = 0;
    	public String label;
    	public long fameLevel = 30;
    	public Animator animator = null;
    	/**
    	 * Bit 1 mirrors the hit box horizontally and bit 4 vertically; render passes only these
    	 * two bits on.
    	 */
    	short flipFlags;
    	/**
    	 * Left, top, right and bottom edges relative to posX and posY.
    	 */
    	byte[] hitBox = null;
    	byte[] boundsBuffer = null;
    	/**
    	 * Added to the position on each update().
    	 */
    	int driftX = 0;
    	int driftY = 0;
    	public byte depth = 0;
    	public short lastAnim = -1;
    	public Sprite parent = null;
    	public byte type = 0;
    	public Sprite[] children = new Sprite[16];

    	public Sprite() 
    	{
    	}

    	public void init(int[] params) 
    	{
    		animator = new Animator();
    		hitBox = new byte[4];
    		boundsBuffer = new byte[4];
    		applyParams(params);
    	}

    	private void applyParams(int[] params) 
    	{
    		// Parameter layout: 0 animation slot, 1 sequence, 3 and 4 position, last entry kind.
    		seqId = params[0];  
    		currentAnim = (short)params[1];
    		startFrame = (short)params[1]; 
    		posX = (short)params[3];
    		posY = (short)params[4]; 
    		kind = (byte)params[params.length - 1];
    		// Cleared first so bit 2 is set only if play() really loaded a record; an out-of-range
    		// sequence leaves it clear and hitBox unchanged.
    		animator.flags = 0;
    		animator.play(seqId, startFrame);  
    			
    		// only refresh the hit box when a new frame was loaded
    		if ((animator.flags & 2) != 0)
    		{
    			// As in update(), a flipped axis swaps the edges as well as negating them.
    			if ((flipFlags & 1) != 0) 
    			{
    				// Example: box edges -4 and 10 become -10 and 4, so left stays below right.
    				hitBox[0] = (byte)(-animator.frameBoxes[0][2]);
    				hitBox[2] = (byte)(-animator.frameBoxes[0][0]);
    			} 
    			else 
    			{
    				hitBox[0] = animator.frameBoxes[0][0];
    				hitBox[2] = animator.frameBoxes[0][2];
    			}
    			
    			if ((flipFlags & 4) != 0) 
    			{
    				hitBox[1] = (byte)(-animator.frameBoxes[0][3]);
    				hitBox[3] = (byte)(-animator.frameBoxes[0][1]);
    			} 
    			else 
    			{
    				hitBox[1] = animator.frameBoxes[0][1];
    				hitBox[3] = animator.frameBoxes[0][3];
    			}
    		}
    			
    		// Drift starts at zero so update() does not move a fresh sprite.
    		driftX = 0;
    		driftY = 0;
    	}

    	public void reset() 
    	{
    		// Afterwards animator and hitBox are null, so update(), render() of an enabled sprite
    		// and collision tests need init() again.
    		posX = -1;
    		posY = -1;
    		seqId = -1;
    		animator = null;
    		hitBox = null;
    	}

    	public void move(int dx, int dy) 
    	{
    		// Compound assignment narrows to short, so positions outside -32768 to 32767 wrap.
    		posX += dx;
    		posY += dy;
    	}

    	public void setPosition(int x, int y) 
    	{
    		posX = (short)x;
    		posY = (short)y;
    	}
       
    	boolean collidesWith(Sprite other) 
    	{
    		if (other == null) 
    		{
    			return false;
    		}
    		// The other box becomes an absolute rectangle, e.g. posX 20 with edges -5 and 5 gives
    		// x 15 and width 10; its stepX and stepY are not applied.
    		return overlaps(other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.hitBox[2] - other.hitBox[0], other.hitBox[3] - other.hitBox[1]);
    	}

    	boolean overlaps(int x, int y, int width, int height) 
    	{
    		// A zero-size rectangle never overlaps.
    		if (width == 0 || height == 0) 
    		{
       			return false;
       		}
    		// reject when the boxes are apart on either axis
    			if (this.posX + this.hitBox[2] + this.stepX < x) 
    			{
    				return false;
    			}
    			if (x + width < this.posX + this.hitBox[0] + this.stepX) 
    			{
    				return false;
    			}
    			if (y + height < this.posY + this.hitBox[1] + this.stepY) 
    			{
    				return false;
    			}
    			if (this.posY + this.hitBox[3] + this.stepY < y) 
    			{
    				return false;
    			}
    		return true;
    	}

    	public boolean collides(Sprite other) 
    	{
    		return false;
    	}

    	public void setAnimation(int anim) 
    	{
    		if (currentAnim != anim) 
    		{
    			// A new sequence restarts at once instead of waiting for step(); drift is not
    			// applied and the hit box is not rebuilt on this call.
    			animator.requestedSeq = anim;
    			animator.startSequence(true);
    			currentAnim = (short)anim;
    		} 
    		else 
    		{
    			// Same sequence: advance one tick as a normal update.
    			update();
    		}
    	}

    	public void setState(int newState) 
    	{
    		if (state == newState)
    		{
    			return;
    		}
    		state = (byte)newState;
    		// The timer restarts only on a real change; repeating the current state keeps it
    		// running.
    		frameTimer = 0;
    	}
       
    	public boolean isLastFrame() 
    	{
    		// True on the last tick of the last step, so the next step() wraps to step 0; with 4
    		// steps of duration 5 that is stepIndex 3 and tick 4.
    		return animator.stepIndex == (animations[animator.animId].sequences[animator.seqIndex][0] & 255) - 1 && animator.tick == animator.targetTick - 1;
    	}
    	
    	public void setFrameIndex(int index)
    	{
    		// Index must lie between 0 and the step count minus one; the record comes from slot
    		// seqId, which applyParams also gave play() as the animator's slot, and the step's
    		// duration restarts.
    		animator.stepIndex = index;
    		animator.loadFrameData(animations[seqId].sequences[animator.seqIndex][animator.stepIndex + 1]);
    	}

    	public int getFrameCount() 
    	{
    		// A sequence's first byte is its step count.
    		return animations[animator.animId].sequences[animator.seqIndex][0] & 255;
    	}

    	public int getFrameIndex()
    	{
    		return animator.stepIndex;
    	}

    	/**
    	 * Load animation data into the {@code slot}
    	 * 
    	 * @param data animation buffer data
    	 * @param imageIndex ID image to be loaded
    	 * @param slot animation ID
    	 */
    	static void loadAnimation(byte[] data, int imageIndex, int slot)
    	{
    		// A null buffer leaves the slot untouched.
    		if (data == null)
    		{
                	return;
            	}
    		
        	if (animations[slot] != null) 
        	{
                	// A filled slot is only marked with bit 2 and keeps its parsed data; the new
                	// buffer is ignored.
                	animations[slot].flags |= 2;
                    	return;
                }
            
        	int pos, size;
        	AnimationData anim = new AnimationData();
            	animations[slot] = anim;
            	anim.imageIndex = (byte)imageIndex;
            	// Bytes 0 and 1 are not read; byte 2 is the frame count, and each frame follows as
            	// four shorts, eight bytes.
            	anim.frameCount = data[2];
            	int frameN = anim.frameCount & 255;
            	anim.frames = new short[frameN][];
            	pos = 3;
            	for (int f = 0; f < frameN; f++) 
            	{
                    anim.frames[f] = new short[4];
                    anim.frames[f][0] = MainCanvas.readShortAt(data, pos + 0);
                    anim.frames[f][1] = MainCanvas.readShortAt(data, pos + 2);
                    anim.frames[f][2] = MainCanvas.readShortAt(data, pos + 4);
                    anim.frames[f][3] = MainCanvas.readShortAt(data, pos + 6);
                    pos += 8;
                }
            	// The box record count follows the frame table.
            	anim.boxRowCount = data[pos];
            	pos++;
            	int seqN = anim.boxRowCount & 255;
            	anim.boxData = new byte[seqN][];
            	for (int s = 0; s < seqN; s++) 
            	{
                    int count = data[pos] & 255;
                    // A zero flag means the source omits the four extra bytes, so the stored copy
                    // gets a four-byte zero gap after the flag and every record shares one layout
                    // for loadFrameData; e.g. 2 boxes and a trailing count of 1 give size 15, an
                    // array of 19, 10 bytes copied, then 5 bytes at offset 14.
                    if (data[pos + 1 + 4 * count] == 0) 
                    {
                    	size = 1 + 4 * count + 1 + 1 + 4 * (data[pos + 1 + 4 * count + 1] & 255);
                    	anim.boxData[s] = new byte[size + 4];
                    	System.arraycopy(data, pos, anim.boxData[s], 0, 1 + 4 * count + 1);
                    	System.arraycopy(data, pos + 1 + 4 * count + 1, anim.boxData[s], 1 + 4 * count + 1 + 4, size - (1 + 4 * count + 1));
                    } 
                    else 
                    {
                    	// With extra bytes present the record is copied as is; its trailing count
                    	// sits after those four bytes.
                    	size = 1 + 4 * count + 1 + 4 + 1 + 4 * (data[pos + 1 + 4 * count + 1 + 4] & 255);
                    	anim.boxData[s] = new byte[size];
                    	System.arraycopy(data, pos, anim.boxData[s], 0, size);
                    }
                    // pos advances by the source size, which excludes the inserted gap.
                    pos += size;
               	}
            	anim.seqCount = data[pos];
            	pos++;
            	int cmdN = anim.seqCount & 255;
            	anim.sequences = new byte[cmdN][];
            	anim.timings = new byte[cmdN][];
            	for (int c = 0; c < cmdN; c++) 
            	{
                   	// Each sequence is a step count followed by pairs of box record index and
                   	// duration, split into sequences and timings that both keep the count at index
                   	// 0; e.g. bytes 2, 7, 3, 9, 4 give sequences 2, 7, 9 and timings 2, 3, 4.
                   	int len = 1 + (data[pos + 0] & 255);
                   	anim.sequences[c] = new byte[len];
                   	anim.sequences[c][0] = data[pos + 0];
                   	int j = 1;
                   	for (int k = 1; k < len; k++) 
                   	{
                    		anim.sequences[c][k] = data[pos + j];
                    		j += 2;
                   	}
                   	anim.timings[c] = new byte[len];
                   	anim.timings[c][0] = data[pos + 0];
                   	int off = 2;
                    for (int m = 1; m < len; m++) 
                    {
                    	anim.timings[c][m] = data[pos + off];
                    	off += 2;
                    }
                    if (c < cmdN - 1) 
                    {
                    	// Skips the count byte plus two bytes per step, 1 + 2 * count.
                    	pos += 2 * len - 1;
                    }
                }
    	}

    	public void update() 
    	{
    		posX += driftX;
    		posY += driftY;
    		// Cleared so bit 2 afterwards means this tick loaded a new record.
    		animator.flags = 0;
    		animator.step(true);
    		
    		// only refresh the hit box when a new frame was loaded
    		if ((animator.flags & 2) != 0)
    		{
    			// Only the record's first box feeds the hit box.
    			byte frameBox0 = animator.frameBoxes[0][0];
			byte frameBox2 = animator.frameBoxes[0][2];
			byte frameBox1 = animator.frameBoxes[0][1];
			byte frameBox3 = animator.frameBoxes[0][3];

			if ((flipFlags & 1) != 0) 
			{
				hitBox[0] = (byte)(-frameBox2);
				hitBox[2] = (byte)(-frameBox0);
			} 
			else 
			{
				hitBox[0] = frameBox0;
				hitBox[2] = frameBox2;
			}
			if ((flipFlags & 4) != 0) 
			{
				hitBox[1] = (byte)(-frameBox3);
				hitBox[3] = (byte)(-frameBox1);
			} 
			else 
			{
				hitBox[1] = frameBox1;
				hitBox[3] = frameBox3;
			}
    		}
    	}

    	void render(int x, int y) 
    	{
    		if (enabled)
    		{
    			// Only the two flip bits are passed on.
    			animator.render(x, y, flipFlags & 5);
    		}
    	}
}
