/*
 * Draws FmpBuilder maps onto a grey canvas and reads pixels back. It checks that graphics decode
 * at each colour depth, that the colour key hides pixels, that a key set after loading only
 * affects later loads, and that a block's later image slots are drawn over its first. Probe points
 * follow the 16-pixel grid: x 48 is column 3, the red block, and (32, 32) to (47, 47) is cell (2,
 * 2) of the top layer.
 */
package calvevel;

import static calvevel.FmpBuilder.BLUE;
import static calvevel.FmpBuilder.GREEN;
import static calvevel.FmpBuilder.GREY;
import static calvevel.FmpBuilder.KEY;
import static calvevel.FmpBuilder.RED;
import static calvevel.FmpBuilder.YELLOW;
import static calvevel.FmpBuilder.rgb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Block graphics at each colour depth, colour keys and composite blocks.
 */
public class BlockGraphicsTest {

    @Test
    public void decodesEachColourDepthWithTheHeadersColourKey() throws IOException {
        for (int depth : new int[] {8, 15, 16, 24, 32}) {
            // A colour that 5 and 6-bit channels hold exactly: green has 5 bits at 15-bit depth.
            int colour = (depth == 15) ? 0x848442 : 0x848242;
            FmpBuilder builder = new FmpBuilder();
            builder.depth = depth;
            // At 8 bits the pixels are written as palette indexes, so the colour must also be in
            // the palette.
            builder.images[2] = FmpBuilder.solid(colour);
            builder.palette[2] = colour;
            builder.layers[0][0][0] = 2;
            BufferedImage canvas = FmpBuilder.draw(builder.load()::drawLayers);

            String at = depth + " bits";
            assertEquals(at, colour, rgb(canvas, 0, 0));
            assertEquals(at, RED, rgb(canvas, 48, 0));
            assertEquals(at, YELLOW, rgb(canvas, 32, 32));
            // This pixel lies in the keyed bottom half of the top layer's yellow block, so the
            // blue body shows through. The key comes from the header because load passes -1.
            assertEquals(at + ", keyed half", BLUE, rgb(canvas, 47, 47));
        }
    }

    @Test
    public void setTransparentColourKeysLaterLoadsAndWarnsWhenAMapIsLoaded() throws IOException {
        CalvevelHandler handler = new FmpBuilder().load();
        String log = FmpBuilder.stdout(() -> handler.setTransparentColour(RED));
        assertTrue(log, log.contains("WARN - setTransparentColour() - A Map has already been loaded"));
        // The key is only stored, so the map already loaded still draws its red block.
        assertEquals(RED, rgb(FmpBuilder.draw(handler::drawLayers), 48, 0));

        handler.loadMap(new ByteArrayInputStream(new FmpBuilder().build()), FmpBuilder.FRAME);
        BufferedImage canvas = FmpBuilder.draw(handler::drawLayers);
        // After the reload, red is keyed, so the body's red block shows the grey canvas. Magenta
        // is now drawn, so the top layer's bottom half appears.
        assertEquals(GREY, rgb(canvas, 48, 0));
        assertEquals(KEY, rgb(canvas, 32, 47));
        assertEquals(RED, handler.getTransparentColour());
    }

    @Test
    public void compositeBlocksDrawEachOfTheirImages() throws IOException {
        FmpBuilder builder = new FmpBuilder();
        // Blocks 1 to 3 put the half-yellow, half-keyed image 4 in the second, third and fourth
        // slot over a red, green or blue first image.
        builder.blocks = new int[][] {{0, 0, 0, 0, 0}, {1, 4, 0, 0, 0}, {2, 0, 4, 0, 0}, {3, 0, 0, 4, 0}};
        builder.layers[0] = FmpBuilder.fill(8, 6, 0);
        builder.layers[0][0] = new int[] {1, 2, 3, 0, 0, 0, 0, 0};
        builder.layers[1] = FmpBuilder.fill(8, 6, 0);
        BufferedImage canvas = FmpBuilder.draw(builder.load()::drawLayers);

        for (int x = 0; x < 3; x++) {
            assertEquals(YELLOW, rgb(canvas, 16 * x, 7));
        }
        assertEquals(RED, rgb(canvas, 0, 8));
        assertEquals(GREEN, rgb(canvas, 16, 8));
        assertEquals(BLUE, rgb(canvas, 32, 15));
        assertEquals("no image", GREY, rgb(canvas, 48, 8));
    }
}
