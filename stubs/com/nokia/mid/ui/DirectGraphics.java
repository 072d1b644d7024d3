package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, written for this suite: fills shapes in an ARGB
 * colour, alpha honoured, through the AWT graphics under MicroEmulator's Graphics.
 */
public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int[] xs = new int[nPoints];
        int[] ys = new int[nPoints];
        for (int i = 0; i < nPoints; i++) {
            xs[i] = xPoints[xOffset + i];
            ys[i] = yPoints[yOffset + i];
        }
        Graphics2D g2;
        try {
            g2 = (Graphics2D) graphics.getClass().getMethod("getGraphics").invoke(graphics);
        } catch (Exception e) {
            throw new IllegalStateException("no AWT graphics on this host: " + e);
        }
        Color previous = g2.getColor();
        g2.setColor(new Color(argbColor, true));
        g2.fillPolygon(xs, ys, nPoints);
        g2.setColor(previous);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argbColor);
    }
}
