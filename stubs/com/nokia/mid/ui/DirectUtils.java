package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, written for this suite on MicroEmulator's Swing
 * device. Its mutable image draws from an opaque AWT raster; createImage gives one an ARGB raster
 * instead, so it is transparent where nothing was drawn and frames cut into it draw over the court.
 * A MIDlet's classes see only java.* and javax.* of the emulator, hence the reflection.
 */
public class DirectUtils {
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage raster = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = raster.createGraphics();
        g2.setBackground(new Color(argb, true));
        g2.clearRect(0, 0, width, height);
        g2.dispose();
        try {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, raster);
        } catch (Exception e) {
            throw new IllegalStateException("no ARGB raster on this host: " + e);
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
