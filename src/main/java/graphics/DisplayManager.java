package graphics;

import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Simple utility class to easily interact with the Java full-screen exlusive mode API
 */
public class DisplayManager {
    /**
     * Refresh rate 0 is DisplayMode.REFRESH_RATE_UNKNOWN, so these presets leave the rate to the
     * device.
     */
    public static final DisplayMode MODE_640_480_16 =  new DisplayMode(640, 480, 16, 0);
    public static final DisplayMode MODE_640_480_32 =  new DisplayMode(640, 480, 32, 0);

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static DisplayManager instance = new DisplayManager();
    private GraphicsDevice graphicsDevice = null;
    private DisplayMode previousDisplayMode = null;
    /**
     * Only createGameWindowForBestFPS sets this to true, and restorePreviousDisplayMode does
     * nothing while it is false.
     */
    private boolean inFullScreenMode = false;

    private DisplayManager() {}

    public static DisplayManager getInstance() {
        return instance;
    }

    /**
     * 	Creates an undecorated game window (AWT Frame) in full-screen exclusive mode,
     *  using the display mode with the highest refresh rate that does not exceed
     *  the given maximum.
	 *
     *  @param width the width of the game window.
     *  @param height the height of the game window.
     *  @param bits the color depth in bits (most of the time: 16 bits or 32 bits).
     *  @param maxRefreshRate the highest acceptable refresh rate (Hz).
     *	@return a full-screen AWT Frame that ignores repaint requests from the system.
     */
    public Frame createGameWindowForBestFPS(int width, int height, int bits, int maxRefreshRate) {
        Frame frame = new Frame();
        // The game paints the frame itself, so system repaint requests are ignored.
        frame.setIgnoreRepaint(true);
        frame.setUndecorated(true);

        // If no mode matches, this is a mode with refresh rate 0, and the log below prints 0.
        DisplayMode mode = selectBestDisplayMode(width, height, bits, maxRefreshRate);
        System.out.println("Running at "+mode.getRefreshRate()+" hertz");

        // Must run before the flag is set, so a failed mode change leaves the manager out of
        // full-screen state.
        changeDisplayMode(frame, mode);
        inFullScreenMode = true;
        return frame;
    }

    /**
     *  Creates a visible game window (AWT Frame) that is not in full-screen mode.
     *  Closing the window exits the application.
	 *
     *  @param title the title of the game window.
     *  @param width the width of the game window.
     *  @param height the height of the game window.
     *  @param decorate whether the created window has a border and title bar.
     *  @return a visible AWT Frame that ignores repaint requests from the system and is not in full-screen mode.
     */
    public Frame createGameWindow(String title, int width, int height, boolean decorate) {
        Frame frame = new Frame(title);
        // Closing the window ends the whole JVM, not just the frame.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent windowEvent) {
                System.exit(0);
            }
        });
        frame.setSize(width, height);
        frame.setUndecorated(!decorate); 
        frame.setIgnoreRepaint(true);
        frame.setVisible(true);
        inFullScreenMode = false;
        return frame;
    }

    /**
     *  Changes the resolution of the game window.
	 *
     *  @param window the AWT Window/Frame that should run in the specified display mode.
     *  @param displayMode the new resolution from the GraphicsDevice of the window for the game.
     *  @see #selectBestDisplayMode
     */
    public void changeDisplayMode(Window window, DisplayMode displayMode) {
        GraphicsDevice graphicsDevice = window.getGraphicsConfiguration().getDevice();
        // Read before entering full-screen, so the bit-depth check uses the desktop mode the user
        // had.
        DisplayMode currentDisplayMode = graphicsDevice.getDisplayMode();
        // Display modes can only be changed in full-screen exclusive mode, so this call has to
        // come before setDisplayMode.
        graphicsDevice.setFullScreenWindow(window);
        previousDisplayMode = graphicsDevice.getDisplayMode();
       
        // On a depth mismatch the current depth is kept, along with the requested size and refresh
        // rate. For example, 640x480 at 16 bits on a 32-bit desktop becomes 640x480 at 32 bits.
        if (displayMode.getBitDepth() == currentDisplayMode.getBitDepth()) {
            graphicsDevice.setDisplayMode(displayMode);
        } else {
            System.out.println("Replacing display mode to current one with a bit depth of " + currentDisplayMode.getBitDepth() + "...");
            DisplayMode updatedDisplayMode = new DisplayMode(
                displayMode.getWidth(),
                displayMode.getHeight(), 
                currentDisplayMode.getBitDepth(),
                displayMode.getRefreshRate()
           );

            graphicsDevice.setDisplayMode(updatedDisplayMode);
        }
    }

    /**
     *  Restores the original resolution from before the game window was created.
     */
    public void restorePreviousDisplayMode() {
        // Windowed frames never changed the mode, so there is nothing to restore.
        if(!inFullScreenMode) 
            return;
        GraphicsDevice graphicsDevice = getGraphicsDevice();
        // The mode is restored while still in full-screen, because mode changes are not allowed
        // after leaving it.
        graphicsDevice.setDisplayMode(previousDisplayMode);
        graphicsDevice.setFullScreenWindow(null);
    }

    /**
     *  Selects the best possible DisplayMode for the current
     *  GraphicsDevice that matches the specified width, height and bits per pixel.
     *  <p/>
	 *
     *  @param width the preferred width resolution in pixels.
     *  @param height the preferred height resolution in pixels.
     *  @param bits the preferred pixel depth in bits.
     *  @return the DisplayMode best matching the specified parameters. The display mode with the highest refresh rate is selected.
     */            
    public DisplayMode selectBestDisplayMode(int width, int height, int bits) {
         // Integer.MAX_VALUE means no upper limit, so the fastest matching mode is returned.
         return selectBestDisplayMode(width, height, bits, Integer.MAX_VALUE);
    }

    /**
     *  Selects the best possible DisplayMode for the current
     *  GraphicsDevice that matches the specified width, height and bits per pixel.
	 *
     *  @param width the width resolution in pixels of the desired display mode .
     *  @param height the height resolution in pixels of the desired display mode .
     *  @param bits the pixel depth in bits of the desired display mode .
     *  @param maxRefreshRate the highest acceptable refresh rate (Hz).
     *  @return the DisplayMode with the highest possible refresh rate, if a less refresh rate is still enough (<= maxRefreshRate).
     */
    public DisplayMode selectBestDisplayMode(int width, int height, int bits, int maxRefreshRate) {
        GraphicsDevice graphicsDevice = getGraphicsDevice();
        DisplayMode[] modes = graphicsDevice.getDisplayModes();

        // Starts at refresh rate 0 so that any matching mode with a known rate replaces it. If
        // none matches, this constructed mode is returned.
        DisplayMode bestMode = new DisplayMode(width, height, bits, 0);
        DisplayMode previousBestMode = bestMode;
        for(int i = 0; i < modes.length; i++) {
            DisplayMode current = modes[i];
            // Only an exact match of width, height and depth counts. A mode with multiple depths
            // (-1) never matches a fixed depth.
            if(current.getWidth() == width && current.getHeight() == height &&
                    current.getBitDepth() == bits && current.getRefreshRate() > bestMode.getRefreshRate()) {
                previousBestMode = bestMode;
                bestMode = current;

                // A refresh rate above the allowed maximum gives way to the best mode before it
                if(bestMode.getRefreshRate() > maxRefreshRate)
                    bestMode = previousBestMode;
                
            }
        }
        System.out.println("Refresh rate selected: "+bestMode.getRefreshRate());
        return bestMode;
    }

    /**
     *  @return the GraphicsDevice object of the graphics system.
     */
    public GraphicsDevice getGraphicsDevice() {
        // The default screen device is looked up once and then cached.
        if(graphicsDevice == null)
            graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        return graphicsDevice;
    }
}
