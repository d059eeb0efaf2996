/*
 * Checks that the example map viewer loads the sample map and scrolls every layer with the arrow
 * keys, stopping at the map's edges. The viewer's main runs on its own thread, and the test polls
 * the frame list until that window is ready. It then calls the window's key listeners directly and
 * reads each layer's offsets from the shared CalvevelHandler singleton. Closing the window must
 * let main return.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.junit.Test;

import calvevel.CalvevelHandler;

/**
 * The example viewer on the sample map, scrolled with the arrow keys to the map's edge.
 */
public class MapViewerTest {

    /**
     * Polls up to 200 times, 50 ms apart, so the viewer has about ten seconds to appear before the
     * test fails.
     */
    private static Frame viewerWindow() throws InterruptedException {
        for (int wait = 0; wait < 200; wait++) {
            for (Frame frame : Frame.getFrames()) {
                // The viewer makes its buffers once the map is loaded. A frame still being built is
                // listed, counts as showing and has no title yet.
                if (frame.isShowing() && "Calvevel map viewer".equals(frame.getTitle()) && (frame.getBufferStrategy() != null)) {
                    return frame;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no viewer window");
    }

    /**
     * Calls each listener's keyPressed directly instead of posting to the event queue, so every
     * press is handled on the test thread before this method returns.
     */
    private static void press(Frame frame, int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            for (KeyListener listener : frame.getKeyListeners()) {
                listener.keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
            }
        }
    }

    /** Reads every layer's offsets, holding the handler as the viewer does. */
    private static void assertOffsets(CalvevelHandler handler, double x, double y) {
        synchronized (handler) {
            for (int layer = 0; layer < handler.getNumberOfLayers(); layer++) {
                // Switching the layer changes the handler's shared state, so the lock keeps each
                // read paired with the layer just chosen; the handler is left on its last layer.
                handler.setCurrentLayer(layer);
                assertEquals(x, handler.getX(), 0);
                assertEquals(y, handler.getY(), 0);
            }
        }
    }

    @Test
    public void showsTheSampleMapAndScrollsAllLayersWithTheArrowKeys() throws Exception {
        Thread viewer = new Thread(() -> {
            try {
                MapViewer.main(new String[] {"example/sample.fmp"});
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        viewer.start();
        Frame frame = viewerWindow();
        CalvevelHandler handler = CalvevelHandler.getInstance();
        try {
            assertTrue(handler.getMapDescription().startsWith("Calvevel example"));
            assertEquals(2, handler.getNumberOfLayers());
            // Twenty-five presses go past the edge. The up press below shows a step of 8, so 25 ×
            // 8 = 200, and both axes should stop at 800 − 640 = 160 and 640 − 480 = 160.
            press(frame, KeyEvent.VK_RIGHT, 25);
            press(frame, KeyEvent.VK_DOWN, 25);
            assertOffsets(handler, 800 - 640, 640 - 480);
            press(frame, KeyEvent.VK_LEFT, 25);
            // Left by 200 stops at 0; one up press moves y from 160 to 152.
            press(frame, KeyEvent.VK_UP, 1);
            assertOffsets(handler, 0, 640 - 480 - 8);
            assertTrue(viewer.isAlive());
        } finally {
            frame.dispose();
            // The join is bounded, so a loop that outlives its window fails the assertion below
            // instead of hanging the build.
            viewer.join(5000);
        }
        assertFalse("the loop ends with the window", viewer.isAlive());
    }
}
