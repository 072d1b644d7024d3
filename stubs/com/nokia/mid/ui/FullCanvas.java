package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, written for this suite: a Canvas that always shows
 * in full-screen mode, so the soft keys (-6, -7) reach keyPressed as key codes.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
