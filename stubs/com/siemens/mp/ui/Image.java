/*
 * Stand-in for the Siemens phone API's com.siemens.mp.ui.Image, which no registry serves: makes
 * MIDP images from 1-bit bitmaps (most significant bit first, row after row, no padding; a 1 bit is
 * black, a 0 bit white).
 */
package com.siemens.mp.ui;

public class Image {
    public static javax.microedition.lcdui.Image createImageFromBitmap(byte[] bits, int width, int height) {
        return fromBitmap(bits, width, height, 0xFFFFFFFF);
    }

    /**
     * 0 bits are see-through.
     */
    public static javax.microedition.lcdui.Image createTransparentImageFromBitmap(byte[] bits, int width, int height) {
        return fromBitmap(bits, width, height, 0);
    }

    private static javax.microedition.lcdui.Image fromBitmap(byte[] bits, int width, int height, int paper) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = ((bits[i >> 3] >> (7 - (i & 7))) & 1) != 0 ? 0xFF000000 : paper;
        return javax.microedition.lcdui.Image.createRGBImage(rgb, width, height, paper == 0);
    }
}
