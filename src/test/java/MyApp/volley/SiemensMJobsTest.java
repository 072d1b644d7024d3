/*
 * Tests the MyApp.volley game on two canvases. One is the canvas the MIDlet started, driven by
 * display key events, by commands run through Emulator.serially and by its own VolleyxThread. The
 * other is a rules canvas built fresh for each test with LoadData, whose methods the tests call
 * directly. Before each test the running canvas is brought back to the title and CmdMenuOn is
 * cleared. The helpers wait with timeouts on GameStatus and StatusChangable instead of sleeping
 * for fixed times, because the MIDlet's thread changes them in its own time.
 */
package MyApp.volley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Emulator;

/**
 * Jobs M2-M7 of the MyApp.volley version on the running MIDlet, its VolleyxThread pressing '0' on
 * its own, and the rules they rest on, on a second canvas loaded as the MIDlet loads its own.
 */
public class SiemensMJobsTest {
    static VolleyCanvas canvas;
    static BrateRex midlet;
    VolleyCanvas rules;

    @BeforeClass
    public static void startMidlet() throws Exception {
        canvas = (VolleyCanvas) Emulator.start("MyApp.volley.BrateRex");
        // The midlet is read from the canvas's sv field, and each rules canvas is built on it.
        midlet = (BrateRex) Emulator.get(canvas, "sv");
    }

    @Before
    public void backToTitle() throws Exception {
        // Help is left through its own Done command; the title needs nothing, and any other state
        // uses Main menu.
        if (canvas.GameStatus == VolleyCanvas.GS_HELP) {
            command("helpdoneCmd");
        } else if (canvas.GameStatus != VolleyCanvas.GS_SPLASH) {
            command("menuCmd");
        }
        // A test sets CmdMenuOn to true, and the timer holds back its '0' while it is set.
        canvas.CmdMenuOn = false;
        rules = new VolleyCanvas(midlet);
        // LoadData returns true when the canvas has loaded; asserting it stops a test before it
        // runs on a half-loaded canvas.
        assertTrue(rules.LoadData());
    }

    static void command(String name) throws Exception {
        // The command is read by field name and run through Emulator.serially, in line with the
        // display's other events rather than on the test thread.
        final Command command = (Command) Emulator.get(canvas, name);
        Emulator.serially(new Runnable() {
            public void run() {
                canvas.commandAction(command, canvas);
            }
        });
    }

    static void waitForStatus(final int status, long timeout) throws Exception {
        assertTrue("status " + status + ", now " + canvas.GameStatus, Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.GameStatus == status;
            }
        }, timeout));
    }

    /** Waits for keys to come alive, then presses one and waits for the next status. */
    static void keyTo(int key, int status) throws Exception {
        // A key pressed while StatusChangable is false is ignored, as keysLock shows, so the
        // helper waits for keys to come alive first.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.StatusChangable;
            }
        }, 2000));
        Emulator.display().keyPressed(key);
        waitForStatus(status, 2000);
    }

    static void keyToHelpPage(final int page) throws Exception {
        // Each 53 turns the help page; the wait ends when helpIdx reaches the page asked for.
        Emulator.display().keyPressed(53);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.helpIdx == page;
            }
        }, 1000));
    }

    /** On the event thread: the ball drops just above the ground at x, away from both crabs. */
    static void landBallAt(final int x) throws Exception {
        Emulator.serially(new Runnable() {
            public void run() {
                // The crabs go to the edges at 2 and 104, and all the fields are set in one
                // serially run step.
                canvas.LCrab.X = 2;
                canvas.RCrab.X = 104;
                canvas.Ball.X = x;
                canvas.Ball.Y = 58;
                canvas.Ball.FVy = 4;
                canvas.Ball.Vy = 2;
            }
        });
    }

    /** From Ready: the third point won, its praise, then the next-level banner. */
    static void winToBanner() throws Exception {
        // The left crab has 2 points, so the landing at 70 is its third.
        canvas.LCrab.Scores = 2;
        keyTo(53, VolleyCanvas.GS_PLAYING);
        landBallAt(70);
        waitForStatus(VolleyCanvas.GS_BALLONGROUND, 2000);
        keyTo(53, VolleyCanvas.GS_PRAISE);
        assertEquals(3, canvas.LCrab.Scores);
        keyTo(53, VolleyCanvas.GS_NEXT);
    }

    void place(Actor ball, int x, int y, int fvx, int fvy) {
        ball.X = x;
        ball.Y = y;
        ball.FVx = fvx;
        ball.FVy = fvy;
        // Vx and Vy are set to half the F values, so fvy 10 gives Vy 5, the same ratio as FVy 4
        // and Vy 2 in landBallAt.
        ball.Vx = fvx / 2;
        ball.Vy = fvy / 2;
        ball.OnGround = false;
    }

    @Test
    public void helpCyclesTwoPagesAndVersionThenDoneReturns() throws Exception {
        command("helpCmd");
        assertEquals(VolleyCanvas.GS_HELP, canvas.GameStatus);
        assertEquals(Arrays.asList("Done"), Emulator.commands(canvas));
        keyToHelpPage(1);
        keyToHelpPage(2);
        final int versionPixel = Emulator.pixel(Image.createImage(VolleyCanvas.path + "version.png"), 40, 20);
        assertTrue("the version picture", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // On page 2, pixel 40, 20 of version.png appears at 52, 40 of ExScreenImg, so the
                // picture is drawn 12, 20 from the corner.
                return Emulator.pixel(canvas.ExScreenImg.getImage(), 52, 40) == versionPixel;
            }
        }, 1000));
        // From page 2, the next 53 wraps back to page 0.
        keyToHelpPage(0);
        Emulator.display().keyPressed(-12);
        waitForStatus(VolleyCanvas.GS_SPLASH, 2000);
        assertEquals(Arrays.asList("Start", "Help", "Sound off", "Exit"), Emulator.commands(canvas));
    }

    @Test
    public void soundCommandTogglesLabelAndMelodies() throws Exception {
        command("soundCmd");
        assertFalse(canvas.SoundOn);
        assertTrue(Emulator.commands(canvas).contains("Sound on"));
        int[] before = Emulator.lastMelody();
        // With sound off, PlayMusic leaves lastMelody as the same array as before, which
        // assertSame checks.
        canvas.PlayMusic(VolleyCanvas.SND_WINGAME);
        assertSame("nothing plays while off", before, Emulator.lastMelody());
        // Cleared so that the check below can only see the melody played when sound comes back on.
        Emulator.set(Class.forName("com.siemens.mp.game.Melody"), "lastPlayed", null);
        command("soundCmd");
        assertTrue(canvas.SoundOn);
        assertTrue(Emulator.commands(canvas).contains("Sound off"));
        assertArrayEquals("the title melody plays again", new int[] {57, 58, 58, 55, 58, 58, 48, 57, 58, 58, 55},
                Emulator.lastMelody());
    }

    @Test
    public void startShowsReadyKeyStartsRallyArrowsDriveLeftCrab() throws Exception {
        command("startCmd");
        assertEquals(VolleyCanvas.GS_READY, canvas.GameStatus);
        // Key 52 starts the rally and also sets LeftHit, so the left crab runs left for the 400 ms
        // that follow.
        keyTo(52, VolleyCanvas.GS_PLAYING);
        assertTrue(canvas.LeftHit);
        Thread.sleep(400);
        assertTrue("the crab runs left", canvas.LCrab.X < 20);
        Emulator.display().keyReleased(52);
        Thread.sleep(200);
        assertFalse("release stops it", canvas.LeftHit);
        assertEquals(0, canvas.LCrab.Vx);
    }

    @Test
    public void thirdPointWinsLevelThenNextLevelBannerAndReady() throws Exception {
        command("startCmd");
        winToBanner();
        // -12 on the banner while its keys are locked leaves the title's keys live
        assertFalse(canvas.StatusChangable);
        Emulator.display().keyPressed(-12);
        waitForStatus(VolleyCanvas.GS_SPLASH, 2000);
        // 53 on the title reaches Ready without waiting for StatusChangable.
        Emulator.display().keyPressed(53);
        waitForStatus(VolleyCanvas.GS_READY, 2000);
        winToBanner();
        // After the second win, the banner's 53 brings level 1 with the win recorded in ScoreVS[0]
        // and the scores cleared.
        keyTo(53, VolleyCanvas.GS_READY);
        assertEquals(1, Emulator.getInt(canvas, "Level"));
        assertEquals(3, VolleyCanvas.ScoreVS[0]);
        assertEquals(0, canvas.LCrab.Scores);
    }

    @Test
    public void thirdPointLostShowsGameOverAchievementsThenTitle() throws Exception {
        command("startCmd");
        canvas.RCrab.Scores = 2;
        keyTo(53, VolleyCanvas.GS_PLAYING);
        // x 20 is on the left side, so the right crab's landing gives it the third point.
        landBallAt(20);
        waitForStatus(VolleyCanvas.GS_BALLONGROUND, 2000);
        keyTo(53, VolleyCanvas.GS_OVER);
        keyTo(53, VolleyCanvas.GS_ACHIEVE);
        assertEquals(3, VolleyCanvas.ScoreVS[1]);
        keyTo(53, VolleyCanvas.GS_SPLASH);
        assertTrue(Emulator.commands(canvas).containsAll(Arrays.asList("Start", "Help", "Exit")));
    }

    @Test
    public void inGameCommandsRestartLevelAtNilMainMenuAndBackKey() throws Exception {
        command("startCmd");
        List<String> shown = Emulator.commands(canvas);
        // The commands are sorted because only the set of commands is checked, not their order.
        Collections.sort(shown);
        assertEquals(Arrays.asList("Exit", "Main menu", "Restart", "Resume", "Sound off"), shown);
        Emulator.set(canvas, "Level", Short.valueOf((short) 3));
        canvas.LCrab.Scores = 2;
        canvas.RCrab.Scores = 1;
        command("resumeCmd");
        assertEquals("Resume changes nothing", 2, canvas.LCrab.Scores);
        command("restartCmd");
        assertEquals(VolleyCanvas.GS_READY, canvas.GameStatus);
        // Restart keeps the level that was set (3) and clears both scores.
        assertEquals(3, Emulator.getInt(canvas, "Level"));
        assertEquals(0, canvas.LCrab.Scores);
        assertEquals(0, canvas.RCrab.Scores);
        command("menuCmd");
        assertEquals(VolleyCanvas.GS_SPLASH, canvas.GameStatus);
        command("startCmd");
        // -12 during play also returns to the title.
        Emulator.display().keyPressed(-12);
        waitForStatus(VolleyCanvas.GS_SPLASH, 2000);
    }

    @Test
    public void timerWakesKeysPressesZeroAndWaitsWhileMenuIsUp() throws Exception {
        command("startCmd");
        assertFalse(canvas.StatusChangable);
        assertTrue("keys come alive", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.StatusChangable;
            }
        }, 1000));
        canvas.CmdMenuOn = true;
        // Keys are alive but the menu is up; in 3.5 s the timer's '0' never comes.
        Thread.sleep(3500);
        assertEquals("it waits while the menu is up", VolleyCanvas.GS_READY, canvas.GameStatus);
        long released = System.currentTimeMillis();
        canvas.CmdMenuOn = false;
        waitForStatus(VolleyCanvas.GS_PLAYING, 5000);
        // The wait after CmdMenuOn is cleared is at least 2500 ms, so the timer counts its
        // interval from the release, not from its earlier tick.
        assertTrue("the interval starts over", System.currentTimeMillis() - released >= 2500);
    }

    @Test
    public void ballCollisionDetectCrabWallAndNet() {
        rules.LCrab.X = 20;
        rules.LCrab.Y = 58;
        rules.RCrab.Hits = 2;
        rules.PlayFrame = 5;
        // The ball at 20, 52 falls at FVy 10 onto the crab at 20, 58; X0 and Y0 of 20, 40 put its
        // last position above.
        place(rules.Ball, 20, 52, 0, 10);
        rules.X0 = 20;
        rules.Y0 = 40;
        assertTrue(rules.BallCollisionDetect());
        assertTrue("a ball from above leaves upward", rules.Ball.FVy < 0);
        assertEquals(1, rules.LCrab.Hits);
        assertEquals("the other side's count resets", 0, rules.RCrab.Hits);
        // PlayFrame 6 follows the hit at frame 5, so the touch is the same hit and Hits stays 1.
        rules.PlayFrame = 6;
        place(rules.Ball, 20, 52, 0, 10);
        assertTrue(rules.BallCollisionDetect());
        assertEquals("touching in the next frame is the same hit", 1, rules.LCrab.Hits);

        place(rules.Ball, 5, 20, -9, 0);
        assertTrue(rules.BallCollisionDetect());
        // The ball at 5 moving -9 is put back at 7 and sent right at 6.
        assertEquals(7, rules.Ball.X);
        assertEquals(6, rules.Ball.FVx);
        place(rules.Ball, 98, 20, 1, 0);
        assertTrue(rules.BallCollisionDetect());
        assertEquals("too slow a bounce gets a push", -4, rules.Ball.FVx);

        place(rules.Ball, 48, 60, 9, 0);
        rules.X0 = 45;
        rules.Y0 = 60;
        // Moving from X0 45 to 48 at height 60 crosses the net low, so the ball is put back at 46
        // and sent left at -6.
        assertTrue(rules.BallCollisionDetect());
        assertEquals("pushed back left of the net", 46, rules.Ball.X);
        assertEquals(-6, rules.Ball.FVx);
        place(rules.Ball, 30, 20, 2, 0);
        rules.X0 = 28;
        rules.Y0 = 20;
        // From 28 to 30 at height 20 meets no crab, wall or net, so there is no collision.
        assertFalse(rules.BallCollisionDetect());
    }

    @Test
    public void moveRCrabEvenLevelWaitsLongerThanItsOddPartner() throws Exception {
        // Ball x per level: each pair of levels shares one distance, and level 8 has its own 10.
        int[] between = {60, 60, 50, 50, 35, 35, 10, 10, 10};
        for (int level = 0; level < 9; level++) {
            Emulator.set(rules, "Level", Short.valueOf((short) level));
            place(rules.Ball, between[level], 30, 4, 0);
            rules.RCrab.X = 84;
            rules.RCrab.FVx = 6;
            rules.RCrab.Vx = 99;
            rules.MoveRCrab();
            // Even levels set FVx to 4 and leave Vx at 99, that is, they wait; odd levels set a
            // chase speed of at most 4.
            if (level % 2 == 0) {
                assertEquals("level " + level + " waits", 4, rules.RCrab.FVx);
                assertEquals(99, rules.RCrab.Vx);
            } else {
                assertTrue("level " + level + " chases", Math.abs(rules.RCrab.Vx) <= 4);
            }
        }
        place(rules.Ball, 80, 30, 4, 0);
        rules.Ball.OnGround = true;
        rules.MoveRCrab();
        assertEquals("it stops once the ball is down", 0, rules.RCrab.Vx);
    }

    @Test
    public void nextLevelRecordsScoresRestartKeepsInitClearsLastLevelShowsAchievements() throws Exception {
        rules.LCrab.Scores = 3;
        rules.RCrab.Scores = 1;
        rules.NextLevel(false);
        assertEquals(1, Emulator.getInt(rules, "Level"));
        // NextLevel(false) moves level 0 to 1 and records 3 and 1 in ScoreVS[0] and [1].
        assertArrayEquals(new int[] {3, 1}, Arrays.copyOf(VolleyCanvas.ScoreVS, 2));
        rules.LCrab.Scores = 2;
        rules.NextLevel(true);
        assertEquals(1, Emulator.getInt(rules, "Level"));
        assertEquals(0, rules.LCrab.Scores);
        Emulator.set(rules, "Level", Short.valueOf((short) 8));
        rules.GameStatus = VolleyCanvas.GS_NEXT;
        rules.StatusChangable = true;
        // '0' widens to 48, which is Canvas.KEY_NUM0; on the banner of level 8 it goes to
        // achievements, not to level 9.
        rules.keyPressed('0');
        assertEquals(VolleyCanvas.GS_ACHIEVE, rules.GameStatus);
        // InitLevel starts again at level 0 and clears ScoreVS.
        rules.InitLevel();
        assertEquals(0, Emulator.getInt(rules, "Level"));
        assertEquals(0, VolleyCanvas.ScoreVS[0]);
    }

    @Test
    public void fourHitsByOneSideLoseThePoint() {
        rules.GameStatus = VolleyCanvas.GS_PLAYING;
        // InitLevelet sets up the rally before RCrab is given MAX_HITS touches.
        rules.InitLevelet();
        rules.RCrab.Hits = VolleyCanvas.MAX_HITS;
        // One paint finds the fourth touch: the point goes to the left crab and WhoGetScore
        // becomes true.
        rules.paint(Image.createImage(104, 80).getGraphics());
        assertEquals(VolleyCanvas.GS_FOURHITS, rules.GameStatus);
        assertEquals(1, rules.LCrab.Scores);
        assertTrue(rules.WhoGetScore);
    }

    @Test
    public void keysLockAfterEnteringPromptStateUntilTimerFreesThem() {
        rules.GameStatus = VolleyCanvas.GS_SCORE;
        rules.StatusChangable = false;
        rules.keyPressed(53);
        assertEquals("locked keys are ignored", VolleyCanvas.GS_SCORE, rules.GameStatus);
        rules.StatusChangable = true;
        rules.keyPressed(53);
        // From score, a free key goes to Ready and locks keys again, so each prompt needs a fresh
        // unlock.
        assertEquals(VolleyCanvas.GS_READY, rules.GameStatus);
        assertFalse("entering a prompt state locks", rules.StatusChangable);
        rules.StatusChangable = true;
        rules.keyPressed(53);
        assertEquals(VolleyCanvas.GS_PLAYING, rules.GameStatus);
        assertTrue("play keeps keys live", rules.StatusChangable);
        rules.StatusChangable = false;
        // -12 goes to the title even while keys are locked.
        rules.keyPressed(-12);
        assertEquals("the back key works while locked", VolleyCanvas.GS_SPLASH, rules.GameStatus);
    }
}
