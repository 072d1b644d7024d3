/*
 * Starts the BrateRex_2 MIDlet through the emulator as the host does, and checks what a refused
 * handset sees: the info state with loaded false and a message drawn in the top rows, then an
 * overlay whose only item is Exit, which destroys the MIDlet. The canvas is shared and static.
 * Name order runs the drawing check before the test that ends the MIDlet, because "first..." sorts
 * before "refusal...".
 */
package BrateRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Emulator;

/**
 * The BrateRex package MIDlet as the host starts it: its registration check refuses this handset
 * and offers only Exit (job R1). Methods run in name order; Exit ends the MIDlet last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SiemensRStartTest {
    static VolleyCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        canvas = (VolleyCanvas) Emulator.start("BrateRex.BrateRex_2");
    }

    @Test
    public void firstScreenShowsTheRegistrationMessage() {
        assertEquals(VolleyCanvas.STATE_INFO, canvas.gameState);
        assertFalse(canvas.loaded);
        Image screen = Image.createImage(101, 80);
        canvas.paint(screen.getGraphics());
        // Counts pixels equal to 0 in the top 12 rows across all 101 columns; more than 20 counts
        // as text drawn.
        int black = 0;
        for (int x = 0; x < 101; x++) {
            for (int y = 0; y < 12; y++) {
                if (Emulator.pixel(screen, x, y) == 0) black++;
            }
        }
        assertTrue("the message is drawn", black > 20);
    }

    @Test
    public void refusalOverlayOffersOnlyExitWhichEndsTheMidlet() throws Exception {
        final BrateRex_2 midlet = (BrateRex_2) Emulator.get(canvas, "midlet");
        // The key goes through the display, not straight to the canvas, so the test waits up to
        // 2000 ms for the overlay to open.
        Emulator.display().keyPressed(-4);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return VolleyCanvas.overlayOpen;
            }
        }, 2000));
        assertEquals(1, VolleyCanvas.overlayCount);
        assertEquals("Exit", VolleyCanvas.overlayLabels[VolleyCanvas.overlayItems[0]]);
        assertEquals(VolleyCanvas.STATE_INFO, canvas.gameState);
        // The second -4 picks the only item, Exit, and the test then waits for the emulator to
        // report the MIDlet destroyed.
        Emulator.display().keyPressed(-4);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.destroyed(midlet);
            }
        }, 2000));
    }
}
