package calvevel;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Test helper: writes Calvevel FMP bytes the way CalvevelHandler reads them, loads them and reads
 * what is drawn. The default map is 8 x 6 blocks of 16 pixels: a blue body with a red block at
 * (3, 0), a green block at (7, 5) and an animation at (1, 1), and a layer holding one block at
 * (2, 2) whose top half is yellow and whose bottom half is colour-keyed.
 */
final class FmpBuilder {

    static final Frame FRAME = new Frame();
    static final int SIZE = 16;
    static final int KEY = 0xFF00FF, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;
    static final int GREY = 0x808080;

    boolean lsb;
    int mapType = 1;
    int depth = 24;
    int headerLength = 28;
    int key = KEY;
    /** The ATHR chunk: zero-terminated author and description lines. */
    String author = "Tester\0A small map\0";
    /** At 8 bits the CMAP colours; pixels and the key are written as indexes into it. */
    int[] palette = {KEY, RED, GREEN, BLUE, YELLOW};
    /** Pixels of each image as RGB colours. */
    int[][] images = {solid(KEY), solid(RED), solid(GREEN), solid(BLUE), halves(YELLOW, KEY)};
    /** Each block: four image indexes, the collision byte, then user data 1 to 7. */
    int[][] blocks = {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0x01, 11, 12, 13, 14, 15, 16, 17}, {2, 0, 0, 0, 0x02},
        {3, 0, 0, 0, 0}, {4, 0, 0, 0, 0}};
    /** Each animation: type, delay, count, then its frame list, entry 0 first (drawn from entry 1). */
    int[][] animations = {{1, 1, 0, 3, 1, 2}};
    /** Each layer as [row][column]: a block index, or -1 - n for animation n. */
    int[][][] layers = {fill(8, 6, 3), fill(8, 6, 0)};

    FmpBuilder() {
        layers[0][0][3] = 1;
        layers[0][1][1] = -1;
        layers[0][5][7] = 2;
        layers[1][2][2] = 4;
    }

    static int[] solid(int colour) {
        int[] pixels = new int[SIZE * SIZE];
        Arrays.fill(pixels, colour);
        return pixels;
    }

    static int[] halves(int top, int bottom) {
        int[] pixels = solid(bottom);
        Arrays.fill(pixels, 0, SIZE * SIZE / 2, top);
        return pixels;
    }

    static int[][] fill(int width, int height, int value) {
        int[][] layer = new int[height][width];
        for (int[] row : layer) {
            Arrays.fill(row, value);
        }
        return layer;
    }

    byte[] build() throws IOException {
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        form.write("FMAP".getBytes());
        chunk(form, "ATHR", author.getBytes());
        chunk(form, "MPHD", header());
        if (depth == 8) {
            ByteArrayOutputStream colours = new ByteArrayOutputStream();
            for (int colour : palette) {
                colours.write(new byte[] {(byte) (colour >> 16), (byte) (colour >> 8), (byte) colour});
            }
            chunk(form, "CMAP", colours.toByteArray());
        }
        chunk(form, "XTRA", new byte[] {1, 2, 3});
        chunk(form, "BKDT", blockData());
        chunk(form, "ANDT", animationData());
        chunk(form, "BGFX", graphics());
        for (int i = 0; i < layers.length; i++) {
            chunk(form, (i == 0) ? "BODY" : "LYR" + i, layer(layers[i]));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        chunk(file, "FORM", form.toByteArray());
        return file.toByteArray();
    }

    /** Loads the map into the handler with the header's colour key, at offset 0 on a 64 x 48 screen. */
    CalvevelHandler load() throws IOException {
        CalvevelHandler handler = CalvevelHandler.getInstance();
        handler.setTransparentColour(-1);
        handler.loadMap(new ByteArrayInputStream(build()), FRAME);
        handler.setScreenDimensions(0, 0, 4 * SIZE, 3 * SIZE);
        handler.setXForAllLayers(0);
        handler.setYForAllLayers(0);
        return handler;
    }

    /** Runs the drawing on a grey 128 x 96 canvas and returns the canvas. */
    static BufferedImage draw(Consumer<Graphics2D> drawing) {
        BufferedImage canvas = new BufferedImage(8 * SIZE, 6 * SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D gfx = canvas.createGraphics();
        gfx.setColor(new Color(GREY));
        gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        drawing.accept(gfx);
        gfx.dispose();
        return canvas;
    }

    static int rgb(BufferedImage canvas, int x, int y) {
        return canvas.getRGB(x, y) & 0xFFFFFF;
    }

    /** Returns what the action writes to standard output. */
    static String stdout(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    private void chunk(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
        out.write(id.getBytes());
        out.write(new byte[] {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(data);
    }

    /** Writes a number in the map's byte order. */
    private void put(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) {
            out.write(value >> (8 * (lsb ? i : size - 1 - i)));
        }
    }

    private int paletteIndex(int colour) {
        for (int i = 0; i < palette.length; i++) {
            if (palette[i] == colour) {
                return i;
            }
        }
        throw new IllegalArgumentException("colour not in palette: " + colour);
    }

    private byte[] header() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(0);
        out.write(lsb ? 1 : 0);
        out.write(mapType);
        put(out, layers[0][0].length, 2);
        put(out, layers[0].length, 2);
        put(out, 0, 4);
        put(out, SIZE, 2);
        put(out, SIZE, 2);
        put(out, depth, 2);
        put(out, 32, 2);
        put(out, blocks.length, 2);
        put(out, images.length, 2);
        out.write((depth == 8) ? paletteIndex(key) : 0);
        put(out, key, 3);
        return Arrays.copyOf(out.toByteArray(), headerLength);
    }

    private byte[] blockData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int imageUnit = (mapType == 0) ? SIZE * SIZE * ((depth + 1) / 8) : 1;
        for (int[] block : blocks) {
            int[] fields = Arrays.copyOf(block, 12);
            for (int i = 0; i < 4; i++) {
                put(out, fields[i] * imageUnit, 4);
            }
            put(out, fields[5], 4);
            put(out, fields[6], 4);
            put(out, fields[7], 2);
            put(out, fields[8], 2);
            out.write(fields[9]);
            out.write(fields[10]);
            out.write(fields[11]);
            out.write(fields[4]);
        }
        return out.toByteArray();
    }

    /** Frame lists first, then the terminator, then the structures from the last animation to the first. */
    private byte[] animationData() throws IOException {
        ByteArrayOutputStream lists = new ByteArrayOutputStream();
        int[] starts = new int[animations.length];
        for (int a = 0; a < animations.length; a++) {
            starts[a] = lists.size();
            for (int i = 3; i < animations[a].length; i++) {
                put(lists, animations[a][i] * ((mapType == 0) ? 32 : 1), 4);
            }
        }
        int length = lists.size() + 16 * (animations.length + 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(lists.toByteArray());
        byte[] terminator = new byte[16];
        Arrays.fill(terminator, (byte) -1);
        out.write(terminator);
        for (int a = animations.length - 1; a >= 0; a--) {
            int[] animation = animations[a];
            out.write(new byte[] {(byte) animation[0], (byte) animation[1], (byte) animation[2], 0});
            // The reader finds a list at the chunk's length + start offset - 4.
            int start = starts[a] + 4 - length;
            put(out, start, 4);
            put(out, start, 4);
            put(out, start + 4 * (animation.length - 4), 4);
        }
        return out.toByteArray();
    }

    /** Pixel data has no byte order: 15 and 16 bits are written high byte first. */
    private byte[] graphics() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] image : images) {
            for (int pixel : image) {
                int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
                int word = (depth == 15) ? (r >> 3) << 10 | (g >> 3) << 5 | b >> 3 : (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
                switch (depth) {
                    case 8:
                        out.write(paletteIndex(pixel));
                        break;
                    case 15:
                    case 16:
                        out.write(word >> 8);
                        out.write(word);
                        break;
                    case 24:
                        out.write(r);
                        out.write(g);
                        out.write(b);
                        break;
                    default:
                        out.write(new byte[] {0, (byte) r, (byte) g, (byte) b}, 0, 4);
                }
            }
        }
        return out.toByteArray();
    }

    private byte[] layer(int[][] cells) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] row : cells) {
            if (mapType == 2) {
                encodeRuns(out, row);
                continue;
            }
            for (int cell : row) {
                put(out, (mapType == 0) ? cell * ((cell < 0) ? 16 : 32) : cell, 2);
            }
        }
        return out.toByteArray();
    }

    /** RLE: a count -n and one value repeated n times, or a count n and n literal values. */
    private void encodeRuns(ByteArrayOutputStream out, int[] row) {
        int x = 0;
        while (x < row.length) {
            int n = 1;
            while ((x + n < row.length) && (row[x + n] == row[x])) {
                n++;
            }
            if (n > 1) {
                put(out, -n, 2);
                put(out, row[x], 2);
                x += n;
                continue;
            }
            int start = x;
            while ((x < row.length) && ((x + 1 == row.length) || (row[x + 1] != row[x]))) {
                x++;
            }
            put(out, x - start, 2);
            for (int i = start; i < x; i++) {
                put(out, row[i], 2);
            }
        }
    }
}
