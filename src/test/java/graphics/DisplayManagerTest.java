/*
 * Checks the DisplayManager singleton on the single display mode the test display offers. It
 * creates a plain game window, picks a display mode when no exact one exists, and enters and
 * leaves full-screen mode. All tests share one graphics device, so each disposes its frame in a
 * finally block.
 */
package graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;

import org.junit.Test;

/**
 * Game windows, display modes and full-screen mode, on the one mode that Xvfb offers.
 */
public class DisplayManagerTest {

    private final DisplayManager displayManager = DisplayManager.getInstance();

    @Test
    public void createsAVisibleSizedGameWindow() {
        Frame frame = displayManager.createGameWindow("Game", 200, 100, false);
        try {
            assertTrue(frame.isVisible() && frame.isUndecorated() && frame.getIgnoreRepaint());
            assertEquals("Game", frame.getTitle());
            assertEquals(200, frame.getWidth());
            assertEquals(100, frame.getHeight());
            // The window is expected to come with exactly one window listener of its own.
            assertEquals(1, frame.getWindowListeners().length);
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void selectsTheAskedModeAtRateZeroWithoutAnExactMatch() {
        // 123×45 is not an offered mode, so the expected result is a new mode with the asked size
        // and depth. Its refresh rate is 0, and the asked 60 is dropped.
        assertEquals(new DisplayMode(123, 45, 16, 0), displayManager.selectBestDisplayMode(123, 45, 16, 60));
        DisplayMode screen = displayManager.getGraphicsDevice().getDisplayMode();
        // The three-argument form also yields rate 0, even for the screen's own size at depth 32.
        assertEquals(new DisplayMode(screen.getWidth(), screen.getHeight(), 32, 0),
                displayManager.selectBestDisplayMode(screen.getWidth(), screen.getHeight(), 32));
    }

    @Test
    public void runsFullScreenOnTheScreensOwnSizeAndRestoresTheMode() {
        GraphicsDevice device = displayManager.getGraphicsDevice();
        DisplayMode screen = device.getDisplayMode();
        // Asks for depth 16 at 75 Hz on the screen's own size; the check below expects the device
        // to keep its current mode.
        Frame frame = displayManager.createGameWindowForBestFPS(screen.getWidth(), screen.getHeight(), 16, 75);
        try {
            assertSame(frame, device.getFullScreenWindow());
            assertTrue(frame.isUndecorated() && frame.getIgnoreRepaint());
            assertEquals("the screen's depth is kept", screen, device.getDisplayMode());

            // Restoring must both leave full-screen mode and keep the device on the mode it had
            // before.
            displayManager.restorePreviousDisplayMode();
            assertNull(device.getFullScreenWindow());
            assertEquals(screen, device.getDisplayMode());
        } finally {
            frame.dispose();
        }
    }
}
