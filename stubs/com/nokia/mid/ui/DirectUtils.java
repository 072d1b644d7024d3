package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Stand-in for the Nokia UI API's DirectUtils, written for this suite on MicroEmulator's Swing
 * device. MicroEmulator's own mutable image is opaque, so createImage returns one backed by an ARGB
 * image: transparent where nothing was drawn with alpha, so frames cut into it draw over the court.
 */
public class DirectUtils {
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    static class ArgbImage extends J2SEMutableImage {
        private final BufferedImage argbImage;

        ArgbImage(int width, int height, int argb) {
            super(width, height);
            argbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = argbImage.createGraphics();
            g2.setBackground(new Color(argb, true));
            g2.clearRect(0, 0, width, height);
            g2.dispose();
        }

        public java.awt.Image getImage() {
            return argbImage;
        }

        public Graphics getGraphics() {
            Graphics2D g2 = argbImage.createGraphics();
            g2.setClip(0, 0, getWidth(), getHeight());
            J2SEDisplayGraphics displayGraphics = new J2SEDisplayGraphics(g2, this);
            displayGraphics.setColor(0);
            return displayGraphics;
        }
    }
}
