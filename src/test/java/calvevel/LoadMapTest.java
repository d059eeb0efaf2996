/*
 * Loads FMP bytes from files and streams into the CalvevelHandler.getInstance() handler. It checks
 * that little-endian order and map types 0 and 2 give the same map as the default, and that bad or
 * missing input is logged to standard output instead of thrown. Maps are compared through
 * snapshot, which turns one load into a string of drawn pixels and block contents.
 */
package calvevel;

import static calvevel.FmpBuilder.FRAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading FMP files, their byte orders and map types, and bad input.
 */
public class LoadMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsAMapFileByNameSkippingUnknownChunks() throws IOException {
        File file = folder.newFile("map.fmp");
        Files.write(file.toPath(), new FmpBuilder().build());
        CalvevelHandler handler = CalvevelHandler.getInstance();

        // The builder's XTRA chunk is unknown, so it must be skipped with a note rather than an
        // error.
        String log = FmpBuilder.stdout(() -> handler.loadMap(file.getPath(), FRAME));

        assertTrue(log, log.contains("Found Chunk - XTRA, skipping...") && !log.contains("ERROR"));
        assertEquals(2, handler.getNumberOfLayers());
        handler.setCurrentLayer(0);
        assertEquals(1, handler.getBlock(3, 0).getId());
        assertEquals(2, handler.getBlock(7, 5).getId());
        handler.setCurrentLayer(1);
        assertEquals(4, handler.getBlock(2, 2).getId());
    }

    /** Draws both frames of every layer and lists every block, so two loads can be compared. */
    private static String snapshot(FmpBuilder builder) throws IOException {
        CalvevelHandler handler = builder.load();
        // The screen is widened to the whole 128 x 96 map so that every cell is drawn.
        handler.setScreenDimensions(0, 0, 8 * FmpBuilder.SIZE, 6 * FmpBuilder.SIZE);
        StringBuilder text = new StringBuilder(handler.getNumberOfLayers() + " layers\n");
        // Two frames are drawn because the animated cell changes after one update.
        for (int frame = 0; frame < 2; frame++) {
            text.append(Arrays.toString(FmpBuilder.draw(handler::drawLayers).getRGB(0, 0, 128, 96, null, 0, 128)));
            handler.updateAnimations();
        }
        for (int layer = 0; layer < handler.getNumberOfLayers(); layer++) {
            handler.setCurrentLayer(layer);
            for (int y = 0; y < 6; y++) {
                for (int x = 0; x < 8; x++) {
                    Block block = handler.getBlock(x, y);
                    text.append(block.getId()).append(block.hasFlag(CollisionFlag.NORTH_WEST) ? "F" : "-");
                    for (int i = Block.MIN_USER_DATA; i <= Block.MAX_USER_DATA; i++) {
                        text.append(',').append(block.getUserData(i));
                    }
                    text.append(' ');
                }
            }
        }
        return text.toString();
    }

    @Test
    public void byteOrdersAndMapTypesGiveTheSameMap() throws IOException {
        String expected = snapshot(new FmpBuilder());
        // This guards against comparing empty snapshots: block 1 must appear with its NORTH_WEST
        // flag and user data 11 to 17.
        assertTrue(expected, expected.startsWith("2 layers") && expected.contains("1F,11,12,13,14,15,16,17 "));

        FmpBuilder lsb = new FmpBuilder();
        lsb.lsb = true;
        assertEquals("LSB", expected, snapshot(lsb));
        FmpBuilder offsets = new FmpBuilder();
        // Type 0 makes FmpBuilder write byte offsets instead of indexes. For example, image 4 at
        // 24 bits becomes 4 * 16 * 16 * 3 = 3072, and layer cells become block * 32 or animation *
        // 16.
        offsets.mapType = 0;
        assertEquals("type 0 byte offsets", expected, snapshot(offsets));
        FmpBuilder runs = new FmpBuilder();
        runs.mapType = 2;
        runs.lsb = true;
        // This row mixes runs and literals. encodeRuns writes it as 3 literals (3, -1, 1), then a
        // count of -3 with the value 2, then 2 literals (3, 1).
        runs.layers[0][1] = new int[] {3, -1, 1, 2, 2, 2, 3, 1};
        offsets.layers[0][1] = runs.layers[0][1];
        // The row now differs from the default, so the RLE map is compared with a type 0 map that
        // carries the same row.
        assertEquals("RLE", snapshot(offsets), snapshot(runs));
    }

    private static String loadLog(byte[] bytes) {
        return FmpBuilder.stdout(() -> CalvevelHandler.getInstance().loadMap(new ByteArrayInputStream(bytes), FRAME));
    }

    @Test
    public void badInputIsLoggedWithoutThrowing() throws IOException {
        byte[] map = new FmpBuilder().build();
        byte[] riff = map.clone();
        riff[0] = 'R';
        assertTrue(loadLog(riff).contains("ERROR - Not a Calvevel map (FORM/FMAP): RORM FMAP"));
        // Cutting the last 10 bytes ends the stream inside the top layer's cells.
        assertTrue(loadLog(Arrays.copyOf(map, map.length - 10)).contains("java.io.EOFException"));

        FmpBuilder shortHeader = new FmpBuilder();
        shortHeader.headerLength = 20;
        // This keeps only 20 of the 28 header bytes, which loses the block and image counts and
        // the colour key.
        assertTrue(loadLog(shortHeader.build()).contains("ERROR - Map header too short: 20 bytes"));
        FmpBuilder image = new FmpBuilder();
        image.blocks[2][2] = 5;
        // The fixture has five images, five blocks and one animation, so index 5, index 5 and
        // animation 1 (cell -2) are each one past the end.
        assertTrue(loadLog(image.build()).contains("ERROR - Block image index out of range: 5"));
        FmpBuilder block = new FmpBuilder();
        block.layers[1][0][0] = 5;
        assertTrue(loadLog(block.build()).contains("ERROR - Block index out of range: 5"));
        FmpBuilder animation = new FmpBuilder();
        animation.layers[0][0][0] = -2;
        assertTrue(loadLog(animation.build()).contains("ERROR - Animation index out of range: 1"));

        String missing = FmpBuilder.stdout(() -> CalvevelHandler.getInstance().loadMap(folder.getRoot() + "/none.fmp", FRAME));
        assertTrue(missing, missing.contains("ERROR - loadMap() - cannot create InputStream"));
        assertTrue(missing.contains("java.io.FileNotFoundException"));
    }
}
