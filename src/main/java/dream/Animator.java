/*
 * Plays one sequence of a shared animation from Sprite.animations, one tick per step() call.
 * play() or startSequence() picks the sequence, resets the step and loads its first box record;
 * step() counts ticks and, when a step's duration runs out, moves to the next step with
 * wraparound, while a changed requestedSeq restarts playback on the next call. loadFrameData sets
 * flag bits that callers clear beforehand to learn whether a new record arrived, and render draws
 * that record, or nothing while dataIndex is -1.
 */
package dream;

class Animator 
{
	int animId;
    	int stepIndex;
    	int dataIndex;
    	int tick;
    	int targetTick;
    	int loopCount;
    	int seqIndex;
    	int requestedSeq;
    	/**
    	 * Bit 1: the restart read repeatCount and offsets; bit 2: a box record was loaded; bit 4:
    	 * that record carried extra bytes.
    	 */
    	int flags;
    	byte repeatCount;
    	/**
    	 * Signed timing bytes scaled by 32, filled only on a restart when the animation's flag bit
    	 * 1 is set.
    	 */
    	short[] offsets = new short[6];
    	byte[][] frameBoxes;
    	byte[] extra = new byte[4];

    	Animator() 
    	{
    	}

    	void loadFrameData(int index) 
    	{
    		byte[] data = Sprite.animations[animId].boxData[index];
    		// A frame lasts targetTick calls to step(), 1 to 255; tick restarts at 0.
    		targetTick = Sprite.animations[animId].timings[seqIndex][stepIndex + 1] & 255;
    		tick = 0;
    		flags |= 2;
    		// Record layout: a box count, four bytes per box, a flag byte, then four extra bytes
    		// copied only when the flag is non-zero; otherwise extra keeps its earlier values.
    		int count = data[0] & 255;
    		frameBoxes = new byte[count][];
            
    		for (int i = 0; i < count; i++) 
    		{
    			frameBoxes[i] = new byte[4];
                for (int j = 0; j < 4; j++) 
                {
                    frameBoxes[i][j] = data[1 + i * 4 + j];
                }
            }
            
    		if (data[1 + 4 * count] != 0) 
    		{
    			flags |= 4;
    			for (int i = 0; i < 4; i++) 
    			{
    				extra[i] = data[1 + 4 * count + 1 + i];
                }
            }
    		
    		dataIndex = index;
    	}

    	/**
    	 * 
    	 * @param id animation slot 
    	 * @param seq sequence of animation to be played
    	 */
    	void play(int id, int seq) 
    	{
    		animId = id;
    		requestedSeq = seq;
    		startSequence(true);
    	}

    	void startSequence(boolean restart) 
    	{
         	AnimationData anim = Sprite.animations[animId];
        	if (requestedSeq >= anim.seqCount) 
        	{
        		return;
            }
        
        	byte[] data = anim.timings[requestedSeq];
        	byte boxRowCount = anim.boxRowCount;
        	flags = 0;
        
        	if (restart && (anim.flags & 1) != 0) 
        	{
        		flags |= 1;
                // High nibble of the sequence's step-count byte, e.g. 0x35 gives 3.
                repeatCount = (byte)((data[0] & 240) >> 4);
                
                for (int i = 0; i < 6; i++) 
               	{
                   	if (i < data.length - 1) 
                   	{
                   		byte b = data[1 + i];
                       	if (b < 0) 
                       	{
                       		// Either branch yields b times 32, e.g. -3 becomes -96 and 5 becomes
                       		// 160.
                       		offsets[i] = (short)(-((-b) << 5));
                           } 
                       	else 
                       	{
                       		offsets[i] = (short)(b << 5);
                           }
                       }
                   }
            }
        
        	// seqIndex and stepIndex must be set before loadFrameData, which reads the duration at
        	// timings[seqIndex][stepIndex + 1].
        	stepIndex = 0;
        	seqIndex = requestedSeq;
        	if (boxRowCount > 0) 
        	{
        		loadFrameData((anim.sequences[requestedSeq][1] & 255));
        	} 
        	else 
        	{
        		// With no box records, render() draws nothing.
        		dataIndex = -1;
        	}
    	}

    	void step(boolean restart) 
    	{
        	tick++;
        	// A change to requestedSeq made elsewhere takes effect on the next step, not immediately.
        	if (requestedSeq != seqIndex) 
        	{
        		startSequence(restart);
        	} 
        	else if (tick == targetTick) 
        	{
        		byte[] data = Sprite.animations[animId].sequences[requestedSeq];
        		stepIndex++;
        		// Wraps after the last step: with 3 steps the index runs 0, 1, 2, 0.
        		if (stepIndex == (data[0] & 255)) 
        		{
        			stepIndex = 0;
        		}
        		if ((data[0] & 255) > 0) 
        		{
        			loadFrameData((data[stepIndex + 1] & 255));
        		}
        	}
    	}

    	void render(int x, int y, int mask) 
    	{
    		if (dataIndex < 0) 
    		{
    			return;
            }
        
    		AnimationData anim = Sprite.animations[animId];
    		byte[] data = anim.boxData[dataIndex];
    		MainCanvas.drawComposite(GameScene.images[anim.imageIndex], x, y, data, anim.frames, false, false);
    	}
}
