package calvevel;

/**
 * Plain data holder: numeric fields start at zero and frames stays null until the caller assigns
 * an array.
 */
public class AnimStructure {

    public final int AN_LOOPF = 1;		/* Animation control flags */

    // Starting stuff
    public int type;                    // Type of Animation
    public int delay;                   // Initial delay between frames
    public int count;                   // Initial Animation count value
    public int userData;                // User Data

    // Animation Frame Indexes
    public int currentFrameIndex;	    // Current Frame Index
    public int numberOfFrames;		    // Number of Frames

    // Animation Frames
    public Block[] frames = null;      // Array of pointers to Animation Frames
}
