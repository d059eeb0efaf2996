/*
 * Checks GraphicsUtil's image file handling and cursor control. The helpers write small PNGs into
 * a temporary folder and read them back as a plain image, an accelerated image and a numbered
 * animation. A frame that is never shown serves as the component and image observer. The cursor
 * test subclasses Frame to capture the image GraphicsUtil builds for the hidden cursor.
 */
package graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Image files, animations and the mouse cursor.
 */
public class GraphicsUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Frame frame = new Frame();

    /**
     * Builds a width×3 image, black except for the bottom-right pixel, so a read-back colour and
     * an image's width both show which file was loaded.
     */
    private BufferedImage image(int width, int rgb) {
        BufferedImage image = new BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB);
        image.setRGB(width - 1, 2, rgb);
        return image;
    }

    @Test
    public void writesAndLoadsImages() throws IOException {
        String fileName = folder.getRoot() + "/image.png";
        GraphicsUtil.writeImage(image(5, 0x123456), "png", fileName);

        // The mask drops the alpha byte, so only the RGB value is compared.
        assertEquals(0x123456, GraphicsUtil.loadImage(fileName).getRGB(4, 2) & 0xFFFFFF);
        Image image = GraphicsUtil.loadAcceleratedImage(fileName, frame);
        // ALLBITS must already be set, meaning the image was fully loaded by the time
        // loadAcceleratedImage returned.
        assertEquals(ImageObserver.ALLBITS, frame.checkImage(image, null) & ImageObserver.ALLBITS);
        assertEquals(5, image.getWidth(null));
    }

    @Test
    public void loadsAnimationFramesByNumberedFileNames() throws IOException {
        // The directory name has dots, so the base name's extension must be taken from cook.png
        // and not from an earlier dot in the path.
        File dotted = folder.newFolder("v1.2");
        for (int i = 1; i <= 10; i++) {
            // Writes cook_walk01.png through cook_walk09.png and then cook_walk10.png, frame i
            // being i pixels wide.
            GraphicsUtil.writeImage(image(i, 0), "png", dotted + "/cook_walk" + ((i < 10) ? "0" : "") + i + ".png");
        }

        Image[] frames = GraphicsUtil.loadAnimation(dotted + "/../v1.2/cook.png", "_walk", 10, frame);
        assertEquals(10, frames.length);
        for (int i = 1; i <= 10; i++) {
            // Matching each frame's width to its index checks that the frames come back in numeric
            // order.
            assertEquals(i, frames[i - 1].getWidth(null));
        }
    }

    @Test
    public void hidesAndRestoresTheMouseCursor() throws InterruptedException {
        // A one-element array lets the anonymous subclass store the captured image in an
        // effectively final local.
        Image[] cursorImage = new Image[1];
        Frame cursorFrame = new Frame() {
            @Override
            public Image createImage(ImageProducer producer) {
                return cursorImage[0] = super.createImage(producer);
            }
        };
        GraphicsUtil.setMouseCursorVisible(false, cursorFrame);
        // Width and height of −1 grab the whole image; grabPixels returns true only when every
        // pixel was delivered.
        PixelGrabber grabber = new PixelGrabber(cursorImage[0], 0, 0, -1, -1, true);
        assertTrue("the empty cursor image is produced without error", grabber.grabPixels());
        assertEquals(Cursor.CUSTOM_CURSOR, cursorFrame.getCursor().getType());
        assertNotEquals(Cursor.getDefaultCursor(), cursorFrame.getCursor());
        GraphicsUtil.setMouseCursorVisible(true, cursorFrame);
        assertEquals(Cursor.getDefaultCursor(), cursorFrame.getCursor());
    }
}
