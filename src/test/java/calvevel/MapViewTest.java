/*
 * Checks the facts a loaded map reports, the stored screen rectangle, where drawLayer and
 * drawLayers place scrolled layers and what they leave as the current layer, clamped scrolling per
 * layer and for all layers, and animation timing. FmpBuilder's 128 x 96 map on a 64 x 48 screen
 * lets a layer scroll from 0 to 64 across and from 0 to 48 down.
 */
package calvevel;

import static calvevel.FmpBuilder.BLUE;
import static calvevel.FmpBuilder.GREY;
import static calvevel.FmpBuilder.RED;
import static calvevel.FmpBuilder.YELLOW;
import static calvevel.FmpBuilder.rgb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.junit.Test;

/**
 * Map facts, the viewport, drawing, scrolling and animation.
 */
public class MapViewTest {

    @Test
    public void reportsTheMapsFacts() throws IOException {
        CalvevelHandler handler = new FmpBuilder().load();

        // The zero-terminated author lines come back each ended by a newline. The key is the
        // header's because load passes -1.
        assertEquals("Tester\nA small map\n", handler.getMapDescription());
        assertEquals(128, handler.getMapWidthPixels());
        assertEquals(96, handler.getMapHeightPixels());
        assertEquals(16, handler.getBlockWidth());
        assertEquals(16, handler.getBlockHeight());
        assertEquals(2, handler.getNumberOfLayers());
        assertEquals(0xFF00FF, handler.getTransparentColour());
    }

    @Test
    public void keepsTheScreenDimensions() {
        CalvevelHandler handler = CalvevelHandler.getInstance();
        handler.setScreenDimensions(1, 2, 30, 40);
        assertEquals(new Rectangle(1, 2, 30, 40), handler.getScreenDimensions());
        handler.setScreenDimensions(new Rectangle(5, 6, 70, 80));
        assertEquals(new Rectangle(5, 6, 70, 80), handler.getScreenDimensions());
    }

    @Test
    public void drawsLayersScrolledIntoTheViewport() throws IOException {
        CalvevelHandler handler = new FmpBuilder().load();
        // The viewport starts at (8, 4). Only layer 0 is scrolled, to x 20.5 and y 3, so layer 1
        // stays at 0, 0.
        handler.setScreenDimensions(8, 4, 64, 48);
        handler.setX(20.5, 0);
        handler.setY(3, 0);

        BufferedImage canvas = FmpBuilder.draw(gfx -> handler.drawLayer(gfx, 0));
        // Column 1 starts at x 8 - 4, row 0 at y 4 - 3.
        assertEquals(0, handler.getCurrentLayer());
        assertEquals("block (3, 0) from x 8 + 48 - 20", RED, rgb(canvas, 36, 1));
        // The fraction is dropped, so x 20.5 draws as 20. Block (3, 0) therefore starts at x 36,
        // and x 35 still belongs to the blue block (2, 0).
        assertEquals(BLUE, rgb(canvas, 35, 1));
        assertEquals(GREY, rgb(canvas, 36, 0));
        assertEquals("last row of block (3, 0)", RED, rgb(canvas, 51, 16));
        // Cell (1, 1) spans x 4 to 19 and starts at y 1 + 16 = 17.
        assertEquals("animated cell (1, 1) shows frame 1", RED, rgb(canvas, 19, 17));
        assertEquals(BLUE, rgb(canvas, 20, 17));

        canvas = FmpBuilder.draw(gfx -> handler.drawLayer(gfx, 1));
        assertEquals(1, handler.getCurrentLayer());
        assertEquals("cells with no image", GREY, rgb(canvas, 8, 4));
        assertEquals(YELLOW, rgb(canvas, 8 + 32, 4 + 32));
        assertEquals("keyed half", GREY, rgb(canvas, 8 + 32, 4 + 47));

        handler.drawLayers(FmpBuilder.draw(gfx -> { }).createGraphics());
        assertEquals(1, handler.getCurrentLayer());
        // An absent layer throws, and the current layer is still 1 afterwards.
        try {
            handler.drawLayer(canvas.createGraphics(), 2);
            fail("layer 2 is not there");
        } catch (ArrayIndexOutOfBoundsException expected) {
            assertEquals(1, handler.getCurrentLayer());
        }
    }

    @Test
    public void scrollsWithinTheMapEdges() throws IOException {
        CalvevelHandler handler = new FmpBuilder().load();
        handler.setCurrentLayer(0);

        // These calls push layer 0 to its left and top edges.
        handler.setX(-5);
        handler.incrementY(-1);
        assertFalse(handler.canScrollLeft() || handler.canScrollUp());
        assertTrue(handler.canScrollRight() && handler.canScrollDown());
        handler.incrementX(100);
        handler.setY(47);
        // The largest offset is map size minus screen size: 128 - 64 = 64 across and 96 - 48 = 48
        // down. The block position divides by 16, so 64 gives 4 and 47 gives 2.
        assertEquals(64.0, handler.getX(), 0);
        assertEquals(47.0, handler.getY(), 0);
        assertEquals(4, handler.getBlockX());
        assertEquals(2, handler.getBlockY());
        assertFalse(handler.canScrollRight());
        assertTrue(handler.canScrollDown());
        handler.incrementY(10);
        assertFalse(handler.canScrollDown());
        assertTrue(handler.canScrollLeft() && handler.canScrollUp());

        // Layer 1 moves on its own, to 0 and 5, while layer 0 stays at 64 and 48.
        handler.incrementX(-10, 1);
        handler.incrementY(5, 1);
        handler.setCurrentLayer(1);
        assertEquals(0.0, handler.getX(), 0);
        assertEquals(5.0, handler.getY(), 0);
        // Each layer is clamped separately. Layer 1 ends at 30 and 0, while layer 0 stays at 64
        // and drops to 48 - 10 = 38.
        handler.incrementXForAllLayers(30);
        handler.incrementYForAllLayers(-10);
        assertEquals(1, handler.getCurrentLayer());
        assertEquals(30.0, handler.getX(), 0);
        assertEquals(0.0, handler.getY(), 0);
        handler.setCurrentLayer(0);
        assertEquals(64.0, handler.getX(), 0);
        assertEquals(38.0, handler.getY(), 0);
        handler.setXForAllLayers(7);
        handler.setYForAllLayers(1000);
        assertEquals(7.0, handler.getX(), 0);
        assertEquals(48.0, handler.getY(), 0);
    }

    @Test
    public void loopingAnimationsStepEveryDelayPlusOneCalls() throws IOException {
        FmpBuilder builder = new FmpBuilder();
        // Animation 0 (type 1, delay 2) fills cell (1, 1), and animation 1 (type 0) fills cell (0,
        // 0). The frame entries 1 and 2 of both are blocks 1 and 2.
        builder.animations = new int[][] {{1, 2, 0, 3, 1, 2}, {0, 0, 0, 3, 1, 2}};
        builder.layers[0][0][0] = -2;
        CalvevelHandler handler = builder.load();
        handler.setCurrentLayer(0);

        StringBuilder frames = new StringBuilder();
        for (int call = 0; call < 8; call++) {
            frames.append(handler.getBlock(1, 1).getId()).append(handler.getBlock(0, 0).getId()).append(' ');
            handler.updateAnimations();
        }
        // Animation 0 changes on the first update and then on every third (delay + 1), wrapping
        // from block 2 back to block 1. The type 0 animation stays on block 1.
        assertEquals("11 21 21 21 11 11 11 21 ", frames.toString());
    }
}
