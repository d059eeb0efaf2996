package graphics;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GraphicsUtil {

    /**
     *  Loads an image from a file and waits until it is fully loaded.
     *  <p/>
     *   
     *  @param component the target component of the image or any other component on the AWT screen
     *  @param fileName the path and/or file name of the image
     *  @return the loaded image
     */
    public static Image loadAcceleratedImage(String fileName, Component component) {
        // Toolkit.getImage loads asynchronously; the tracker below blocks until loading finishes
        // or fails.
        Image image = Toolkit.getDefaultToolkit().getImage(fileName);
        MediaTracker tracker = new MediaTracker(component);
        tracker.addImage(image, 0);
        try {
            // This returns even if loading failed, so the image may be incomplete. On interrupt
            // the trace is printed and the image is returned anyway.
            tracker.waitForAll();
        } catch(InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
     
        return image;
    }

    /**
     *  Loads an image from a file and returns it as a new BufferedImage
     *  using the <code>ImageIO</code> class.
	 *
     *  @param fileName the path and/or file name of the image
     *  @return the BufferedImage of the loaded image file
     *  @throws IOException if the specified file could not be read.
     */
    public static BufferedImage loadImage(String fileName) throws IOException {
         return ImageIO.read(new File(fileName));
    }

    /**
     *  Writes a BufferedImage to a file in the specified format.
	 *
     *  @param bufferedImage the BufferedImage that should be written to file.
     *  @param imageType the informal name of the format to write the image in, e.g. png.
     *  @param fileName the path and/or file name of the file to write the image to.
     *  @throws IOException if the specified file could not be written.
     */
    public static void writeImage(BufferedImage bufferedImage, String imageType, String fileName) throws IOException {
        ImageIO.write(bufferedImage, imageType, new File(fileName));
    }

    /**
     *  Loads a frame-animation from a series of indexed image files. The name of each
     *  frame file is the given file name without its extension, followed by the suffix,
     *  the two-digit frame index (starting with 01) and the extension.
     *  <p/>
     *
     *  Example:<br>
     *  <code>
     *      loadAnimation("cook.png", "_walk", 6, component) // loads cook_walk01.png ... cook_walk06.png
     *  </code>
	 *
     *  @param animFileName name of the animation file, used for its base name and extension
     *  @param animFileNameSuffix text appended to the base name before the frame index
	 *  @param framesPerAnim the total amount of animation frames to load as one animation
     *  @param component the component used to track the loading of the images
     *  @return the loaded animation frames
     */
    public static Image[] loadAnimation(String animFileName, String animFileNameSuffix, int framesPerAnim, Component component) {
        int i;
        // Example: "cook.png" with "_walk" gives base "cook_walk" and extension ".png".
        String imgFileName = getAnimationFileName(animFileName) + animFileNameSuffix;
        String extImgFileName = getAnimationExtensionName(animFileName);
        // Zero frames gives an empty array; a negative count throws NegativeArraySizeException.
        Image[] animation = new Image[framesPerAnim];

        for(i = 1; i <= animation.length; i++) {
	        String currFileName = imgFileName;
            // Only indices 1 to 9 get a leading zero. From 10 upward the plain number is used, so
            // 100 frames end with "100".
            if(i < 10) {
                currFileName += "0";
            }
        	currFileName += i + extImgFileName;
        	animation[i-1] = loadAcceleratedImage(currFileName, component);
        }
        return animation;
    }

    /*
     *  Returns the file name of the animation without its extension.
	 * 
     *  @param animFileName name of the animation file
     *  @return file name
     */
    public static String getAnimationFileName(String animFileName) {
        // Splits at the last dot, so "../res/a.b.png" gives "../res/a.b". A name with no dot
        // throws StringIndexOutOfBoundsException.
        return animFileName.substring(0, animFileName.lastIndexOf("."));
    }

    /*
     *  Returns the file extension of the animation, including the leading dot.
	 * 
     *  @param animFileName name of the animation file
     *  @return file extension name
     */
    public static String getAnimationExtensionName(String animFileName) {
        // Splits at the same last dot, so "a.b.png" gives ".png".
        return animFileName.substring(animFileName.lastIndexOf("."));
    }

   /**
	*	Shows or hides the mouse cursor over the given component.
	*	@param isVisibleOnScreen shall the mouse cursor be visible on the Frame/screen or not
	*/
	public static void setMouseCursorVisible(boolean isVisibleOnScreen, Component component) {
		if (isVisibleOnScreen) {
			component.setCursor(Cursor.getDefaultCursor());
			return;
		}
		// Create empty Image object and empty Cursor
    		Image cursorImage = component.createImage(new MemoryImageSource(256, 256, new int[256 * 256], 0, 256));
    		Toolkit toolkit = Toolkit.getDefaultToolkit();
    		// The hotspot is at (0,0).
    		component.setCursor(toolkit.createCustomCursor(cursorImage, new Point(), ""));
	}
}
