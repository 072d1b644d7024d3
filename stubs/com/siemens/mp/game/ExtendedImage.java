package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens game API's ExtendedImage, written for this suite: a mutable image read
 * and written one bit a pixel. Rows hold width/8 bytes, bit 7 first; 1 is black and 0 white. An
 * area is clipped to the image: rows and columns outside it are neither read nor written.
 * blitToScreen draws the image on MicroEmulator's display, in the canvas's area; a MIDlet's classes
 * see only java.* and javax.* of the emulator, so it reaches the display by reflection.
 */
public class ExtendedImage {
    static final int BLACK = 0xFF000000;
    static final int WHITE = 0xFFFFFFFF;

    private final Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    public void clear(byte color) {
        Graphics g = image.getGraphics();
        g.setColor(color == 0 ? WHITE : BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    public void setPixels(byte[] pixels, int x, int y, int width, int height) {
        int left = Math.max(x, 0), right = Math.min(x + width, image.getWidth());
        int top = Math.max(y, 0), bottom = Math.min(y + height, image.getHeight());
        if (left >= right || top >= bottom) return;
        int rowBytes = (width + 7) / 8;
        int[] rgb = new int[(right - left) * (bottom - top)];
        int i = 0;
        for (int row = top; row < bottom; row++) {
            for (int col = left; col < right; col++) {
                rgb[i++] = isSet(pixels, (row - y) * rowBytes, col - x) ? BLACK : WHITE;
            }
        }
        image.getGraphics().drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, false);
    }

    public void getPixelBytes(byte[] pixels, int x, int y, int width, int height) {
        int left = Math.max(x, 0), right = Math.min(x + width, image.getWidth());
        int top = Math.max(y, 0), bottom = Math.min(y + height, image.getHeight());
        if (left >= right || top >= bottom) return;
        int rowBytes = (width + 7) / 8;
        int[] rgb = new int[(right - left) * (bottom - top)];
        image.getRGB(rgb, 0, right - left, left, top, right - left, bottom - top);
        int i = 0;
        for (int row = top; row < bottom; row++) {
            for (int col = left; col < right; col++) {
                int index = (row - y) * rowBytes + (col - x) / 8;
                int bit = 0x80 >> ((col - x) % 8);
                if (isDark(rgb[i++])) pixels[index] |= bit;
                else pixels[index] &= ~bit;
            }
        }
    }

    public void blitToScreen(int x, int y) {
        try {
            Object device = Class.forName("org.microemu.device.DeviceFactory", true, Image.class.getClassLoader())
                    .getMethod("getDevice").invoke(null);
            Object display = call(device, "getDeviceDisplay");
            Graphics g = ((Image) call(display, "getDisplayImage")).getGraphics();
            if (!((Boolean) call(display, "isFullScreenMode")).booleanValue()) {
                // A canvas that is not full screen is painted inside the display's paintable area.
                Object area = call(display, "getDisplayPaintable");
                int left = area.getClass().getField("x").getInt(area);
                int top = area.getClass().getField("y").getInt(area);
                g.setClip(left, top, area.getClass().getField("width").getInt(area),
                        area.getClass().getField("height").getInt(area));
                g.translate(left, top);
            }
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            throw new IllegalStateException("no emulator display: " + e);
        }
    }

    private static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    static boolean isSet(byte[] data, int rowOffset, int col) {
        return (data[rowOffset + col / 8] & (0x80 >> (col % 8))) != 0;
    }

    static boolean isDark(int rgb) {
        return ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF) < 3 * 128;
    }
}
