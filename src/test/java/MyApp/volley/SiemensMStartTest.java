/*
 * Checks the start of the MyApp.volley MIDlet on a 104x80 screen. The test shares one canvas
 * across its methods, and the methods run in name order. The first method checks the splash
 * picture. The second watches a fresh canvas load, then checks the title crab, its commands and a
 * host pause and resume. The last method sends Exit, which ends the MIDlet.
 */
package MyApp.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import support.Emulator;

/**
 * The MyApp.volley MIDlet as the host starts it: the splash, its loading bar, the title and Exit
 * (jobs M1 and M8). Methods run in name order; Exit ends the MIDlet last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SiemensMStartTest {
    /**
     * Holds the displayed canvas across all three methods, so their name order is also the order
     * in which the MIDlet is driven.
     */
    static VolleyCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        canvas = (VolleyCanvas) Emulator.start("MyApp.volley.BrateRex");
    }

    @Test
    public void firstScreenIsTheSplash() throws Exception {
        assertEquals(VolleyCanvas.GS_SPLASH, canvas.GameStatus);
        // The offscreen image has the Siemens screen size of 104x80, so painting it covers the
        // same area the device shows.
        Image screen = Image.createImage(104, 80);
        canvas.paint(screen.getGraphics());
        Image scene = Image.createImage(VolleyCanvas.path + "scene.png");
        // Compares one pixel of the painted splash with the scene picture it draws.
        assertEquals(Emulator.pixel(scene, 10, 10), Emulator.pixel(screen, 10, 10));
    }

    @Test
    public void loadingBarGrowsThenTitleCrabWalksWithItsCommands() throws Exception {
        // Builds a second canvas on the same MIDlet, read from the canvas's field sv, so the
        // loading bar can be watched from its first frame.
        VolleyCanvas loading = new VolleyCanvas((BrateRex) Emulator.get(canvas, "sv"));
        Image screen = Image.createImage(104, 80);
        loading.paint(screen.getGraphics());
        loading.paint(screen.getGraphics());
        // Two paints leave LoadProg at 10, and the bar's pixel at (60, 54) is black.
        assertEquals("the bar widens while loading", 10, Emulator.getInt(loading, "LoadProg"));
        assertEquals(0x000000, Emulator.pixel(screen, 60, 54));
        loading.showNotify();
        // Showing the canvas and pressing a key must not leave the splash until loading finishes.
        loading.keyPressed(-12);
        assertEquals("keys wait for the load even when the canvas is shown", VolleyCanvas.GS_SPLASH,
                loading.GameStatus);

        assertTrue(canvas.LoadFinished);
        assertEquals(Arrays.asList("Start", "Help", "Sound off", "Exit"), Emulator.commands(canvas));
        final int x = canvas.SCrabX;
        // Polls for up to 2000 ms until the crab has moved more than 2 pixels left of where it was
        // read.
        assertTrue("the title crab walks", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.SCrabX < x - 2;
            }
        }, 2000));
        CrabActor crab = canvas.LCrab;
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        // Pausing and resuming through the host must keep the same crab object and the same four
        // commands.
        host.pauseApp();
        host.startApp();
        assertSame("the host's resume loads nothing again", crab, canvas.LCrab);
        assertEquals(Arrays.asList("Start", "Help", "Sound off", "Exit"), Emulator.commands(canvas));
    }

    @Test
    public void titleExitEndsTheMidlet() throws Exception {
        final BrateRex midlet = (BrateRex) Emulator.get(canvas, "sv");
        // Sends the Exit command through the display, as the host would when the user picks it.
        Emulator.display().commandAction((Command) Emulator.get(canvas, "exitCmd"), canvas);
        assertTrue(Emulator.destroyed(midlet));
    }
}
