/*
 * Stand-in for the Siemens phone API's com.siemens.mp.game.ExtendedImage, which no registry
 * serves: a mutable MIDP image written with 1-bit bitmaps and put on MicroEmulator's screen.
 * The copy of the display image to the window waits about 40 ms: the options menu is drawn onto
 * the display image just after the frame's blit, and a copy made at once would race with it.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Image;
import javax.swing.Timer;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

public class ExtendedImage {
    private static Timer copyToWindow;
    private final Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Fills the image with an 8-pixel pattern repeated along every row: 0 is white, -1 black.
     */
    public void clear(byte pattern) {
        int w = image.getWidth(), h = image.getHeight();
        byte[] bits = new byte[(w * h + 7) >> 3];
        for (int i = 0; i < w * h; i++)
            if (((pattern >> (7 - i % w % 8)) & 1) != 0)
                bits[i >> 3] |= (byte) (0x80 >> (i & 7));
        setPixels(bits, 0, 0, w, h);
    }

    public void setPixels(byte[] bits, int x, int y, int width, int height) {
        image.getGraphics().drawImage(com.siemens.mp.ui.Image.createImageFromBitmap(bits, width, height), x, y, 20);
    }

    /**
     * Draws the image at (x, y) of the emulator's display image, which the phone's device
     * descriptor lines up with the Canvas, and has the display repaint a moment later.
     */
    public void blitToScreen(int x, int y) {
        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
        if (display.getDisplayImage() == null)
            display.repaint(0, 0, display.getFullWidth(), display.getFullHeight());
        Image screen = display.getDisplayImage();
        if (screen != null)
            screen.getGraphics().drawImage(image, x, y, 20);
        if (copyToWindow == null) {
            copyToWindow = new Timer(40, e -> display.repaint(0, 0, display.getFullWidth(), display.getFullHeight()));
            copyToWindow.setRepeats(false);
        }
        if (!copyToWindow.isRunning())
            copyToWindow.start();
    }
}
