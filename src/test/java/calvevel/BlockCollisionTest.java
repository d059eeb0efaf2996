/*
 * Checks block look-ups, collision tests by pixel, user data, how each bit of a block's collision
 * byte maps to CollisionFlag values, and the debug dump, on FmpBuilder maps loaded into the
 * CalvevelHandler.getInstance() handler. Look-ups read the handler's current layer, so each test
 * either sets it or checks what a load or drawLayers leaves it at.
 */
package calvevel;

import static calvevel.CollisionFlag.EAST;
import static calvevel.CollisionFlag.NORTH;
import static calvevel.CollisionFlag.NORTH_EAST;
import static calvevel.CollisionFlag.NORTH_WEST;
import static calvevel.CollisionFlag.SOUTH;
import static calvevel.CollisionFlag.SOUTH_EAST;
import static calvevel.CollisionFlag.SOUTH_WEST;
import static calvevel.CollisionFlag.TRIGGER;
import static calvevel.CollisionFlag.UNUSED1;
import static calvevel.CollisionFlag.UNUSED2;
import static calvevel.CollisionFlag.UNUSED3;
import static calvevel.CollisionFlag.WEST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/**
 * Block look-ups, collisions, user data and collision flags.
 */
public class BlockCollisionTest {

    @Test
    public void findsBlocksAndCollisionsByPosition() throws IOException {
        CalvevelHandler handler = new FmpBuilder().load();
        handler.setCurrentLayer(0);

        // Block coordinates run 0 to 7 across and 0 to 5 down on the 8 x 6 map, and anything
        // outside gives null.
        Block block = handler.getBlock(3, 0);
        assertEquals(1, block.getId());
        assertNull(handler.getBlock(-1, 0));
        assertNull(handler.getBlock(8, 0));
        assertNull(handler.getBlock(0, 6));
        // Collisions take pixels: x 50 is column 50 / 16 = 3 in row 0, which is block 1, whose
        // byte 0x01 sets NORTH_WEST but not NORTH_EAST. Pixel x 200 lies past the 128-pixel map.
        assertTrue(handler.detectCollision(50, 2, NORTH_WEST));
        assertFalse(handler.detectCollision(50, 2, NORTH_EAST));
        assertFalse(handler.detectCollision(200, 2, NORTH_WEST));
        // Pixel (20, 20) is the animated cell (1, 1). It shows block 1 first, and after one update
        // it shows block 2, whose byte 0x02 sets NORTH_EAST.
        assertTrue("animated cell, frame 1", handler.detectCollision(20, 20, NORTH_WEST));
        handler.updateAnimations();
        assertTrue("animated cell, frame 2", handler.detectCollision(20, 20, NORTH_EAST));

        // User data runs from 1 to MAX_USER_DATA. The last value of block 1 is 17, and indexes 8
        // and 0 each return 0 and log an error.
        assertEquals(17, block.getUserData(Block.MAX_USER_DATA));
        String log = FmpBuilder.stdout(() -> assertEquals(0, block.getUserData(8) + block.getUserData(0)));
        assertTrue(log, log.contains("ERROR - getUserData() - 'intIndex' out of bounds: '8'."));
        assertTrue(log, log.contains("ERROR - getUserData() - 'intIndex' out of bounds: '0'."));
    }

    @Test
    public void readsTheCurrentLayerAfterALoadAndAfterDrawLayers() throws IOException {
        // The first map puts block 1 (NORTH_WEST) at (3, 0), and the second map puts block 2
        // there. NORTH_EAST therefore shows that the reload replaced what collisions read.
        new FmpBuilder().load().setCurrentLayer(0);
        FmpBuilder builder = new FmpBuilder();
        builder.layers[0][0][3] = 2;
        CalvevelHandler handler = builder.load();
        assertTrue("the new map's body", handler.detectCollision(50, 2, NORTH_EAST));

        // drawLayers also visits layer 1, where (3, 0) has no flags, yet the current layer stays
        // 0.
        handler.drawLayers(FmpBuilder.draw(gfx -> { }).createGraphics());
        assertEquals(0, handler.getCurrentLayer());
        assertTrue("the body, not the top layer", handler.detectCollision(50, 2, NORTH_EAST));
    }

    @Test
    public void sideFlagsCopyOneCornerEach() throws IOException {
        FmpBuilder builder = new FmpBuilder();
        int[] bits = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};
        CollisionFlag[][] expected = {{NORTH_WEST, NORTH}, {NORTH_EAST, EAST}, {SOUTH_WEST, WEST}, {SOUTH_EAST, SOUTH},
            {TRIGGER}, {UNUSED1}, {UNUSED2}, {UNUSED3}};
        CollisionFlag[] all = {NORTH_WEST, NORTH_EAST, SOUTH_WEST, SOUTH_EAST, NORTH, SOUTH, WEST, EAST, TRIGGER,
            UNUSED1, UNUSED2, UNUSED3};
        builder.blocks = new int[bits.length][];
        for (int i = 0; i < bits.length; i++) {
            builder.blocks[i] = new int[] {0, 0, 0, 0, bits[i]};
            builder.layers[0][0][i] = i;
        }
        CalvevelHandler handler = builder.load();
        handler.setCurrentLayer(0);

        for (int i = 0; i < bits.length; i++) {
            int set = 0;
            // Counting every flag that is set shows that each corner bit also sets its side and
            // each upper bit sets one flag, nothing more.
            for (CollisionFlag flag : all) {
                set += handler.getBlock(i, 0).hasFlag(flag) ? 1 : 0;
            }
            assertEquals("bit " + bits[i], expected[i].length, set);
            for (CollisionFlag flag : expected[i]) {
                assertTrue("bit " + bits[i], handler.getBlock(i, 0).hasFlag(flag));
            }
        }
    }

    @Test
    public void debugLogsTheUserDataAndTheFlags() throws IOException {
        CalvevelHandler handler = new FmpBuilder().load();
        handler.setCurrentLayer(0);

        // The dump numbers user data from 0, so [6] is the seventh value, 17. It lists twelve
        // flags, [0] to [11].
        String log = FmpBuilder.stdout(() -> handler.getBlock(3, 0).debug("red"));
        assertTrue(log, log.contains("DEBUG - debug() - red"));
        assertTrue(log, log.matches("(?s).*User Data - .*\\[6\\]   : 17.*Flags - .*\\[0\\]   : true.*\\[11\\]   : false.*"));
    }
}
