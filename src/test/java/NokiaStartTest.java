/*
 * Drives the Nokia MIDlet through the emulator helper from launch to exit, polling display pixels
 * and the canvas's state fields instead of calling game code. startMidlet launches the MIDlet once
 * per class and keeps its canvas in a static that every test reads. The tests run in name order,
 * and each starts from the screen the previous one left. Exit sorts last because it destroys the
 * MIDlet and clears BrateRex.gameCanvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import support.Emulator;

/**
 * The Nokia MIDlet as the host runs it, with the canvas's own thread: the logo, the title demo,
 * the main menu and Exit (jobs N1 and N13). Methods run in name order; Exit ends the MIDlet last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NokiaStartTest {
    /**
     * Shared by all tests; set once in startMidlet.
     */
    static VolleyGameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        assertTrue(Emulator.start("BrateRex") instanceof VolleyGameCanvas);
        canvas = BrateRex.gameCanvas;
    }

    @Test
    public void firstScreenIsTheLogo() throws Exception {
        Image logo = Image.createImage("/logo.png");
        // The logo's own centre colour is the expected value at display point 64, 64, read as
        // 0xRRGGBB.
        final int logoCentre = Emulator.pixel(logo, logo.getWidth() / 2, logo.getHeight() / 2);
        assertTrue("the logo reaches the display", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.displayPixel(64, 64) == logoCentre;
            }
        }, 3000));
    }

    @Test
    public void logoGivesWayToTitleDemoThenKeyOpensMenuAndResumeKeepsIt() throws Exception {
        assertTrue("the title follows the logo", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.gameState == 9;
            }
        }, 5000));
        assertTrue("the demo crab touches the ball", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Waiting for subState 3 or more makes the key press land during the running demo,
                // not at its first frame.
                return canvas.subState >= 3;
            }
        }, 5000));
        Emulator.display().keyPressed(53);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.gameState == 12;
            }
        }, 2000));
        assertEquals("New Game", VolleyGameCanvas.mainMenuItems[canvas.menuIndex]);
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        // A pause followed by a start from the host must leave gameState at 12, not restart the
        // logo.
        host.pauseApp();
        host.startApp();
        assertEquals("the host's resume keeps the menu", 12, canvas.gameState);
    }

    @Test
    public void mainMenuExitEndsTheMidlet() throws Exception {
        BrateRex midlet = BrateRex.instance;
        for (int i = 0; i < 4; i++) {
            Emulator.display().keyPressed(-2);
        }
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.menuIndex == 5;
            }
        }, 2000));
        // -6 is a soft key code, which reaches keyPressed because FullCanvas runs full screen.
        Emulator.display().keyPressed(-6);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.destroyed(midlet);
            }
        }, 2000));
        // The game clears its static canvas reference on exit.
        assertNull(BrateRex.gameCanvas);
    }
}
