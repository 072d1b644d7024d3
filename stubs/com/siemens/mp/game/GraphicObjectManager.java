package com.siemens.mp.game;

import java.util.Vector;

/**
 * Stand-in for the Siemens game API's GraphicObjectManager, written for this suite: paints its
 * sprites in order, the first one under the others.
 */
public class GraphicObjectManager {
    private final Vector sprites = new Vector();

    public void addObject(Sprite sprite) {
        sprites.addElement(sprite);
    }

    public void insertObject(Sprite sprite, int index) {
        sprites.insertElementAt(sprite, index);
    }

    public void paint(ExtendedImage image, int x, int y) {
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).paint(image, x, y);
        }
    }
}
