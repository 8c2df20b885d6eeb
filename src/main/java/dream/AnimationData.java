/*
 * Holds one parsed animation: frame rectangles, box records, and per-sequence step indices and
 * durations.
 */
package dream;

class AnimationData 
{
	byte imageIndex;
    	byte frameCount;
    	byte boxRowCount;
    	byte seqCount;
    	byte flags;
    	short[][] frames;
    	byte[][] boxData;
    	byte[][] sequences;
    	byte[][] timings;

    	AnimationData() {
    	}
}
