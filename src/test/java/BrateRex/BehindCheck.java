/*
 * Builds a VolleyCanvas for tests in the state it would have after the registration check passes:
 * it loads the same resource files into the sprites, images and buffers, sets fields it can't
 * reach directly through Emulator.set by name, then loads the title overlay and sets the menu
 * state. canvas is the only entry point. Each call returns a new canvas but also replaces the
 * static ball, so every canvas built here shares the last ball created. The shadows are created
 * after the players, because createShadow is called on the players built just before it.
 */
package BrateRex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sprite;

import support.Emulator;

/**
 * Tests only: builds a canvas in the state loadGame leaves it in after its registration check,
 * with the same resources and calls, so that the jobs behind the check can be tried. The check
 * itself is not touched and still refuses this handset.
 */
final class BehindCheck {
    private BehindCheck() {
    }

    static VolleyCanvas canvas(BrateRex_2 midlet) throws Exception {
        // The canvas is built on the midlet that is passed in, so the running MIDlet stays the
        // owner while only the canvas is fresh.
        VolleyCanvas c = new VolleyCanvas(midlet);
        c.serveSide = true;
        c.textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        c.lineHeight = c.textFont.getHeight();
        Image blank = Image.createImage(11, 15);
        Emulator.set(c, "blankImage", blank);
        Emulator.set(c, "blankGraphics", blank.getGraphics());
        // These two arrays are kept in named fields as well as passed to crabRight, because the
        // next opponent is loaded into these same arrays; SiemensRJobsTest checks this with
        // assertSame after advanceLevel.
        byte[] rightPixels = c.loadResource("crab.bin", 576, 0, null);
        byte[] rightMask = c.loadResource("crab.bin", 576, 576, null);
        Emulator.set(c, "crabRightPixels", rightPixels);
        Emulator.set(c, "crabRightMask", rightMask);
        // The left crab gets arrays from a separate load, so when the right opponent's arrays are
        // refilled the left crab's graphics stay unchanged.
        c.crabLeft = new Player(c.loadResource("crab.bin", 576, 0, null), c.loadResource("crab.bin", 576, 576, null),
                20, 58, 0, 67, 67, 58, 384);
        c.crabRight = new Player(rightPixels, rightMask, 140, 58, 100, 160, 67, 58, 384);
        byte[] shadow = c.loadResource("shw.bin", 56, 0, null);
        byte[] shadowMask = c.loadResource("shw.bin", 56, 56, null);
        // Both crabs share one pair of shadow arrays; the arguments after the arrays match for
        // both crabs.
        c.crabLeft.createShadow(shadow, shadowMask, 16, 7, 4, -8, -1);
        c.crabRight.createShadow(shadow, shadowMask, 16, 7, 4, -8, -1);
        // ball is static, so this replaces the ball for every canvas built earlier, including
        // those of earlier tests.
        VolleyCanvas.ball = new MovingSprite(c.loadResource("volley.bin", 32, 0, null),
                c.loadResource("volley.bin", 32, 32, null), 16, 16, 1, 20, 24, 6, 154, 71, 59, 179);
        VolleyCanvas.ball.createShadow(c.loadResource("bw.bin", 48, 0, null), c.loadResource("bw.bin", 48, 48, null),
                16, 8, 3, -8, -2);
        // Each pair is a field name and a PNG base name; the loop turns "menu_sprite" into
        // "/menu_sprite.png" and stores the loaded image in menuImage.
        String[][] images = {{"menuImage", "menu_sprite"}, {"readyImage", "ready"}, {"helpImage", "summerHelp"},
            {"wonderImage", "wonder"}, {"faultImage", "fault"}, {"hitsImage", "hits"}, {"digitsImage", "number2"},
            {"overImage", "over"}};
        for (String[] image : images) {
            Emulator.set(c, image[0], Image.createImage("/" + image[1] + ".png"));
        }
        Emulator.set(c, "labelPixels", c.loadResource("label.bin", 30, 0, null));
        Emulator.set(c, "numberPixels", c.loadResource("number.bin", 50, 0, null));
        c.fieldImageA = new ExtendedImage(Image.createImage(80, 80));
        c.fieldImageA.setPixels(c.loadResource("field1.bin", 800, 0, null), 0, 0, 80, 80);
        c.fieldImageB = new ExtendedImage(Image.createImage(80, 80));
        c.fieldImageB.setPixels(c.loadResource("field2.bin", 800, 0, null), 0, 0, 80, 80);
        c.netSprite = new Sprite(c.loadResource("net.bin", 32, 0, null), 0, 8, 32, c.loadResource("net.bin", 32, 32, null), 0, 1);
        c.netSprite.setVisible(true);
        c.netSprite.setPosition(76, 50);
        c.spriteManager = new GraphicObjectManager();
        c.spriteManager.addObject(c.netSprite);
        c.rowBuffer = new byte[10];
        // loaded is set last among the resources, once everything the game draws has been assigned
        // above.
        c.loaded = true;
        c.melody = new MelodyComposer();
        // Row 1 is the title overlay, which the tests read as Start, Help, Info, Sound, Vibrator
        // and Exit.
        c.loadOverlayItems(1);
        c.gameState = VolleyCanvas.STATE_MENU;
        return c;
    }
}
