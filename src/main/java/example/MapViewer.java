package example;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferStrategy;

import calvevel.CalvevelHandler;
import graphics.DisplayManager;

/**
 * The example viewer: opens a game window, loads the Calvevel map named on the command line,
 * draws all its layers each frame, runs its animations and scrolls all layers with the arrow keys.
 */
public class MapViewer {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final double SCROLL_STEP = 8.0;

    /**
     * Shows the map until the window is closed.
     * @param args the FMP file to show.
     * @throws InterruptedException if the drawing loop is interrupted.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length != 1) {
            System.out.println("Usage: java example.MapViewer map.fmp");
            return;
        }
        Frame frame = DisplayManager.getInstance().createGameWindow("Calvevel map viewer", WIDTH, HEIGHT, true);
        final CalvevelHandler calvevelHandler = CalvevelHandler.getInstance();
        Insets insets = frame.getInsets();
        calvevelHandler.setScreenDimensions(insets.left, insets.top,
                WIDTH - insets.left - insets.right, HEIGHT - insets.top - insets.bottom);
        calvevelHandler.loadMap(args[0], frame);
        System.out.println(calvevelHandler.getMapDescription());

        frame.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent keyEvent) {
                // The handler switches its current layer while it works: one thread at a time.
                synchronized (calvevelHandler) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.VK_LEFT:
                            calvevelHandler.incrementXForAllLayers(-SCROLL_STEP);
                            break;
                        case KeyEvent.VK_RIGHT:
                            calvevelHandler.incrementXForAllLayers(SCROLL_STEP);
                            break;
                        case KeyEvent.VK_UP:
                            calvevelHandler.incrementYForAllLayers(-SCROLL_STEP);
                            break;
                        case KeyEvent.VK_DOWN:
                            calvevelHandler.incrementYForAllLayers(SCROLL_STEP);
                            break;
                    }
                }
            }
        });

        frame.createBufferStrategy(2);
        BufferStrategy bufferStrategy = frame.getBufferStrategy();
        while (frame.isDisplayable()) {
            Graphics2D gfx = (Graphics2D) bufferStrategy.getDrawGraphics();
            gfx.setColor(Color.BLACK);
            gfx.fillRect(0, 0, WIDTH, HEIGHT);
            synchronized (calvevelHandler) {
                calvevelHandler.drawLayers(gfx);
                calvevelHandler.updateAnimations();
            }
            gfx.dispose();
            bufferStrategy.show();
            Thread.sleep(20);
        }
    }
}
