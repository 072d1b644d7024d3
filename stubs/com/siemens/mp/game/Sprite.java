package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens game API's Sprite, written for this suite. Frames lie one after another.
 * From bytes: 1 bit a pixel as in ExtendedImage, and a mask bit of 1 marks a drawn pixel; the
 * arrays are read at each paint, so filling them in place changes the sprite. From images: frames
 * side by side, and a dark pixel of the mask image marks a drawn pixel.
 */
public class Sprite {
    private byte[] pixels;
    private int pixelOffset;
    private byte[] mask;
    private int maskOffset;
    private Image pixelImage;
    private Image maskImage;
    private final int width;
    private final int height;
    private final int frames;
    private int frame;
    private int x;
    private int y;
    private boolean visible;

    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int frames) {
        this.pixels = pixels;
        this.pixelOffset = pixelOffset;
        this.mask = mask;
        this.maskOffset = maskOffset;
        this.width = width;
        this.height = height;
        this.frames = frames;
    }

    public Sprite(Image pixels, Image mask, int frames) {
        this.pixelImage = pixels;
        this.maskImage = mask;
        this.width = pixels.getWidth() / frames;
        this.height = pixels.getHeight();
        this.frames = frames;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    /**
     * Draws the current frame; a frame outside the sprite's frames draws nothing.
     */
    void paint(ExtendedImage target, int dx, int dy) {
        if (!visible || frame < 0 || frame >= frames) return;
        int[] argb = new int[width * height];
        if (pixelImage == null) {
            int rowBytes = (width + 7) / 8;
            int frameBytes = rowBytes * height;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    if (ExtendedImage.isSet(mask, maskOffset + frame * frameBytes + row * rowBytes, col)) {
                        boolean black = ExtendedImage.isSet(pixels, pixelOffset + frame * frameBytes + row * rowBytes, col);
                        argb[row * width + col] = black ? ExtendedImage.BLACK : ExtendedImage.WHITE;
                    }
                }
            }
        } else {
            int[] maskRgb = new int[width * height];
            pixelImage.getRGB(argb, 0, width, frame * width, 0, width, height);
            maskImage.getRGB(maskRgb, 0, width, frame * width, 0, width, height);
            for (int i = 0; i < argb.length; i++) {
                argb[i] = ExtendedImage.isDark(maskRgb[i]) ? argb[i] | 0xFF000000 : 0;
            }
        }
        Image image = Image.createRGBImage(argb, width, height, true);
        target.getImage().getGraphics().drawImage(image, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }
}
