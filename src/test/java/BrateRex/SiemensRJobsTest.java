/*
 * Tests the BrateRex game behind its registration check by calling keyPressed, keyReleased and
 * paint directly on a canvas that BehindCheck builds, then checking states, scores, overlay labels
 * and the emulator's record of the last melody and vibration. The MIDlet starts once per class.
 * Before each test the static overlayOpen is cleared and a new canvas is built, but statics such
 * as ball, highScores and the overlay arrays carry over from one test to the next. The helpers
 * build on each other: select opens the overlay and picks an item, toReady and toServe walk from
 * the title to a served rally, and placeBall, framesWithBallHeld and landBallAt place the ball in
 * 8-bit fixed point before frames run. Where the game waits for its own thread, autoKey enables
 * input and presses '0'.
 */
package BrateRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Emulator;

/**
 * Jobs R2-R9 of the BrateRex package version and the rules they rest on. They lie behind the
 * registration check, which refuses this handset: the MIDlet runs refused, and each test starts
 * from a canvas that BehindCheck builds as loadGame does after the check. The tests press the
 * AutoPresser's '0' and free the keys themselves.
 */
public class SiemensRJobsTest {
    static BrateRex_2 midlet;
    /**
     * Every paint draws into this one 101x80 image; the tests drive the game with it and read
     * canvas fields or frameBuffer rather than its pixels.
     */
    static Graphics g;
    VolleyCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Emulator.start returns the displayed canvas, and the midlet is read from that canvas's
        // midlet field.
        midlet = (BrateRex_2) Emulator.get(Emulator.start("BrateRex.BrateRex_2"), "midlet");
        g = Image.createImage(101, 80).getGraphics();
    }

    @Before
    public void newCanvas() throws Exception {
        // overlayOpen is static, so a test that ends with the overlay up would otherwise leave it
        // open for the next canvas.
        VolleyCanvas.overlayOpen = false;
        canvas = BehindCheck.canvas(midlet);
    }

    /**
     * Presses only; a key held in the game stays down until a test calls keyReleased itself.
     */
    void keys(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
        }
    }

    /** The AutoPresser's part: keys come alive, then '0'. */
    void autoKey() {
        // inputEnabled comes first because a '0' pressed while it is false is ignored, as
        // pointPrompts checks right after landing the ball.
        canvas.inputEnabled = true;
        canvas.keyPressed(Canvas.KEY_NUM0);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(g);
        }
    }

    /**
     * Asks the canvas for the key code of a game action, so arrow codes are not written into the
     * tests.
     */
    int key(int action) {
        return canvas.getKeyCode(action);
    }

    /**
     * overlayItems holds indexes into overlayLabels for the first overlayCount entries; mapping
     * them in order gives the labels as shown.
     */
    List<String> overlay() {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < VolleyCanvas.overlayCount; i++) {
            labels.add(VolleyCanvas.overlayLabels[VolleyCanvas.overlayItems[i]]);
        }
        return labels;
    }

    /** Overlay item at the cursor position, counted down from the top. */
    void select(int position) {
        // -4 opens the overlay with the cursor on the first item, each -60 moves down one, and -62
        // picks; for example select(2) sends -4, -60, -60, -62.
        keys(-4);
        for (int i = 0; i < position; i++) {
            keys(-60);
        }
        keys(-62);
    }

    /** Start, versus skipped, Ready, keys freed. */
    void toReady() {
        // Start goes to the level intro; one frame starts the versus animation, the first 53 skips
        // it to its end and the second reaches Ready, as startShows checks step by step.
        select(0);
        frames(1);
        keys(53, 53);
        assertEquals(VolleyCanvas.STATE_READY, canvas.gameState);
        // Ready leaves keys locked for the game's thread; this line does that thread's part.
        canvas.inputEnabled = true;
    }

    /** From Ready on the first rally: the left crab serves at once. */
    void toServe() {
        toReady();
        keys(Canvas.KEY_NUM0, Canvas.KEY_NUM0);
        assertEquals(VolleyCanvas.STATE_PLAYING, canvas.gameState);
    }

    void placeBall(int x, int y, int velocityX, int velocityY) {
        // Pixel positions are shifted into 8-bit fixed point, so x 120 becomes 30720; velocities
        // are already in that scale and are stored unchanged.
        VolleyCanvas.ball.posX = x << 8;
        VolleyCanvas.ball.posY = y << 8;
        VolleyCanvas.ball.velocityX = velocityX;
        VolleyCanvas.ball.velocityY = velocityY;
        // Clearing onGround puts the ball back in flight even after a landing.
        VolleyCanvas.ball.onGround = false;
    }

    /** Frames with the ball held high over the right half, so no point ends. */
    void framesWithBallHeld(int count) {
        for (int i = 0; i < count; i++) {
            // The ball is put back before every frame, so it never moves far enough to land and
            // end the point.
            placeBall(120, 10, 0, 0);
            canvas.paint(g);
        }
    }

    /** Crabs out of the way and the ball just above the ground at x: one frame lands it, and the
     * next one settles everything, as the AutoPresser's repaints do before its '0'. */
    void landBallAt(int x) {
        // 160 << 8 is 40960, the right edge, so neither crab is under the ball at x.
        canvas.crabLeft.posX = 0;
        canvas.crabRight.posX = 160 << 8;
        // A velocityY of 512 is 2 pixels a frame, which takes the ball from y 58 to the ground in
        // one frame.
        placeBall(x, 58, 0, 512);
        frames(2);
    }

    int vibration() throws Exception {
        // Reads the static lastDuration that the emulator's Vibrator keeps; tests set it to 0
        // first so an earlier value can't satisfy the check.
        return Emulator.getInt(com.siemens.mp.game.Vibrator.class, "lastDuration");
    }

    @Test
    public void titleAnimatesAndOverlayMovesWrapsClosesAndStarts() {
        int x = canvas.crabMenuX;
        frames(6);
        assertTrue("the title crab walks", canvas.crabMenuX != x);
        keys(-4);
        assertTrue(VolleyCanvas.overlayOpen);
        assertEquals(Arrays.asList("Start", "Help", "Info", "Sound is On", "Vibrator is On", "Exit"), overlay());
        keys(-60);
        assertEquals(1, VolleyCanvas.overlayCursor);
        // From position 1, the first up goes to 0 and the second wraps to 5, the last of the six
        // items.
        keys(-59, -59);
        assertEquals("up wraps to the last item", 5, VolleyCanvas.overlayCursor);
        keys(-61);
        assertFalse(VolleyCanvas.overlayOpen);
        keys(-4, -12);
        assertFalse(VolleyCanvas.overlayOpen);
        // The cursor was on 5 before the overlay closed, yet -62 starts the game, so reopening
        // puts the cursor back on Start; select relies on this.
        keys(-4, -62);
        assertEquals(VolleyCanvas.STATE_LEVEL_INTRO, canvas.gameState);
    }

    @Test
    public void helpTurnsThreePagesByKeysAndOverlayThenExitHelp() {
        select(1);
        assertEquals(VolleyCanvas.STATE_HELP, canvas.gameState);
        assertEquals(Arrays.asList("Exit Help", "Next Page", "Prev Page"), overlay());
        frames(1);
        // menuIndex is the help page: down goes from 0 to 1, then two ups go 1 to 0 and wrap to 2.
        keys(key(Canvas.DOWN));
        assertEquals(1, canvas.menuIndex);
        keys(key(Canvas.UP), key(Canvas.UP));
        assertEquals("up wraps to the third page", 2, canvas.menuIndex);
        frames(1);
        // Next Page from page 2 wraps to 0, and Prev Page from 0 wraps back to 2.
        select(1);
        assertEquals("Next Page wraps to the first", 0, canvas.menuIndex);
        select(2);
        assertEquals(2, canvas.menuIndex);
        select(0);
        assertEquals(VolleyCanvas.STATE_MENU, canvas.gameState);
    }

    @Test
    public void infoScrollsCreditsAndExitInfoReturns() {
        select(2);
        assertEquals(VolleyCanvas.STATE_CREDITS, canvas.gameState);
        assertEquals(Arrays.asList("Exit Info"), overlay());
        frames(3);
        assertEquals(9, canvas.menuIndex);
        // Exit Info also sets menuIndex back to 0, which the scroll had moved to 9.
        select(0);
        assertEquals(VolleyCanvas.STATE_MENU, canvas.gameState);
        assertEquals(0, canvas.menuIndex);
    }

    @Test
    public void startShowsVersusReadyWithHelpPictureThenLeftWalksAndServesCpuServesAtOnce() throws Exception {
        // lastPlayed is cleared so lastMelody can only report the melody this start plays.
        Emulator.set(Class.forName("com.siemens.mp.game.Melody"), "lastPlayed", null);
        select(0);
        frames(1);
        assertEquals(VolleyCanvas.STATE_VS_ANIM, canvas.gameState);
        assertEquals("the versus melody", 21, Emulator.lastMelody()[0]);
        frames(3);
        keys(53);
        assertEquals("a key skips the animation", VolleyCanvas.STATE_VS_END, canvas.gameState);
        keys(53);
        assertEquals(VolleyCanvas.STATE_READY, canvas.gameState);
        frames(1);
        Image help = Image.createImage("/summerHelp.png");
        // The help picture is drawn at offset 11, 25 of frameBuffer, so pixel 37, 15 of
        // summerHelp.png must equal pixel 48, 40 of the frame.
        assertEquals("the help picture on the first rally", Emulator.pixel(help, 37, 15),
                Emulator.pixel(canvas.frameBuffer.getImage(), 11 + 37, 25 + 15));

        canvas.inputEnabled = true;
        keys(key(Canvas.LEFT));
        assertEquals("the left crab walks before serving", VolleyCanvas.STATE_WALK, canvas.gameState);
        int x = canvas.crabLeft.posX;
        frames(1);
        assertEquals(x - VolleyCanvas.MOVE_STEP, canvas.crabLeft.posX);
        // The ball is carried 3072 units, or 12 pixels (12 << 8), to the right of the walking
        // crab.
        assertEquals(canvas.crabLeft.posX + 3072, VolleyCanvas.ball.posX);
        canvas.keyReleased(key(Canvas.LEFT));
        keys(Canvas.KEY_NUM0);
        assertEquals(VolleyCanvas.STATE_PLAYING, canvas.gameState);

        // The state is set straight to score; two autoKey presses then reach play, with no walk
        // for the right crab.
        canvas.gameState = VolleyCanvas.STATE_SCORE;
        autoKey();
        autoKey();
        assertEquals("the CPU serves at once", VolleyCanvas.STATE_PLAYING, canvas.gameState);
    }

    @Test
    public void rallyKeysJumpAndMoveAndLandedBallScoresAndVibrates() throws Exception {
        toServe();
        keys(key(Canvas.UP));
        framesWithBallHeld(1);
        assertTrue("up jumps", canvas.crabLeft.velocityY < 0);
        canvas.keyReleased(key(Canvas.UP));
        keys(Canvas.KEY_NUM1);
        framesWithBallHeld(1);
        assertEquals("1 jumps left", -VolleyCanvas.MOVE_STEP, canvas.crabLeft.velocityX);
        canvas.keyReleased(Canvas.KEY_NUM1);
        // After twenty held frames, one frame with 5 down moves the crab by exactly MOVE_STEP.
        framesWithBallHeld(20);
        keys(Canvas.KEY_NUM5);
        int x = canvas.crabLeft.posX;
        framesWithBallHeld(1);
        assertEquals("5 moves right", x + VolleyCanvas.MOVE_STEP, canvas.crabLeft.posX);
        canvas.keyReleased(Canvas.KEY_NUM5);

        Emulator.set(com.siemens.mp.game.Vibrator.class, "lastDuration", 0);
        // x 40 is left of the net at 76, so the right crab gets the point and the vibrator runs
        // for 100.
        landBallAt(40);
        assertEquals(VolleyCanvas.STATE_POINT_SCORE, canvas.gameState);
        assertEquals("a ball landing left scores for the right", 1, canvas.crabRight.score);
        assertEquals(100, vibration());
    }

    @Test
    public void pointPromptsAdvanceThirdPointWinsLevelAndOddLevelPlaysAtOnce() {
        toServe();
        canvas.crabLeft.score = 2;
        // Landing at x 120, right of the net, gives the left crab its third point.
        landBallAt(120);
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals("keys wait for the thread", VolleyCanvas.STATE_POINT_SCORE, canvas.gameState);
        autoKey();
        assertEquals(VolleyCanvas.STATE_WONDER, canvas.gameState);
        autoKey();
        assertEquals(VolleyCanvas.STATE_WIN_LEVEL, canvas.gameState);
        // A frame runs between the prompts, just as repaints come before the thread's '0'.
        frames(1);
        autoKey();
        assertEquals(3, VolleyCanvas.highScores[0]);
        assertEquals(VolleyCanvas.STATE_LEVEL_INTRO, canvas.gameState);
        frames(1);
        // After one frame the second level goes straight to Ready, with no versus animation.
        assertEquals("the second level keeps its opponent", VolleyCanvas.STATE_READY, canvas.gameState);
        assertEquals(0, canvas.crabLeft.score);
    }

    @Test
    public void cpuThirdPointShowsGameOverHighscoresThenTitle() {
        toServe();
        // With 2 points already, the right crab's landing at 40 is its third, which ends the game.
        canvas.crabRight.score = 2;
        landBallAt(40);
        autoKey();
        assertEquals(VolleyCanvas.STATE_GAME_OVER, canvas.gameState);
        frames(1);
        autoKey();
        assertEquals(VolleyCanvas.STATE_HIGHSCORES, canvas.gameState);
        assertEquals(3, VolleyCanvas.highScores[1]);
        frames(1);
        autoKey();
        assertEquals(VolleyCanvas.STATE_MENU, canvas.gameState);
    }

    @Test
    public void inGameOverlayResumesRestartsAndGoesToMainMenu() {
        toServe();
        keys(-4);
        assertEquals(Arrays.asList("Resume", "Restart", "Sound is On", "Vibrator is On", "Exit", "Main Menu"), overlay());
        // The cursor starts on Resume, so -62 right after -4 picks it.
        keys(-62);
        assertFalse("Resume closes the overlay", VolleyCanvas.overlayOpen);
        assertEquals(VolleyCanvas.STATE_PLAYING, canvas.gameState);
        canvas.crabLeft.score = 2;
        canvas.crabRight.score = 1;
        select(1);
        assertEquals(0, canvas.crabLeft.score);
        assertEquals(0, canvas.crabRight.score);
        assertEquals(VolleyCanvas.STATE_READY, canvas.gameState);
        // Up from the first item wraps to the last one, Main Menu.
        keys(-4, -59, -62);
        assertEquals("Main Menu", VolleyCanvas.STATE_MENU, canvas.gameState);
    }

    @Test
    public void soundAndVibratorTogglesChangeLabelsAndSilence() throws Exception {
        toServe();
        select(2);
        assertFalse(canvas.soundOn);
        assertTrue("the overlay stays up", VolleyCanvas.overlayOpen);
        // After select(2) the overlay stays open with the cursor on 2, so -60 moves it to 3,
        // Vibrator, and -62 turns the vibrator off.
        keys(-60, -62);
        assertFalse(canvas.vibrateOn);
        assertEquals(Arrays.asList("Resume", "Restart", "Sound is Off", "Vibrator is Off", "Exit", "Main Menu"), overlay());
        keys(-61);
        Emulator.set(Class.forName("com.siemens.mp.game.Melody"), "lastPlayed", null);
        Emulator.set(com.siemens.mp.game.Vibrator.class, "lastDuration", 0);
        landBallAt(40);
        assertEquals(VolleyCanvas.STATE_POINT_SCORE, canvas.gameState);
        assertNull("no melody", Emulator.lastMelody());
        assertEquals("no vibration", 0, vibration());
        // select reopens the overlay at position 0 and moves down to 2, the sound item, turning
        // sound back on.
        select(2);
        assertTrue(canvas.soundOn);
        assertEquals("Sound is On", overlay().get(2));
    }

    @Test
    public void tryHitCrabSendsBallUpCountsTouchOncePerContactFourthLosesThePointAndCoolsDown() {
        toServe();
        Player left = canvas.crabLeft;
        // The crab stands at 40, 58 and the ball sits 6 pixels above it at 52, falling at 2 pixels
        // a frame.
        left.posX = 40 << 8;
        left.posY = 58 << 8;
        left.hitCooldown = 0;
        placeBall(40, 52, 0, 512);
        canvas.prevBallX = VolleyCanvas.ball.posX;
        // The previous position is 6 << 8 = 1536 units higher, so the ball reaches the crab from
        // above.
        canvas.prevBallY = VolleyCanvas.ball.posY - (6 << 8);
        canvas.tickCount = 10;
        canvas.crabRight.touchCount = 3;
        assertTrue(canvas.tryHitCrab());
        assertTrue("the ball leaves upward", VolleyCanvas.ball.velocityY <= -512);
        assertEquals(1, left.touchCount);
        assertEquals("the other side's count resets", 0, canvas.crabRight.touchCount);
        assertEquals(5, left.hitCooldown);
        for (int i = 0; i < 4; i++) {
            // Right after a hit, hitCooldown is 5 and four more tryCrabHit calls are refused.
            assertFalse("cooldown", canvas.tryCrabHit(left, 1));
        }
        placeBall(40, 52, 0, 512);
        // At tick 11 the touch is accepted but not counted again, because it follows the hit at
        // tick 10 without a break.
        canvas.tickCount = 11;
        assertTrue(canvas.tryHitCrab());
        assertEquals("the next tick's touch is the same contact", 1, left.touchCount);
        left.hitCooldown = 0;
        left.touchCount = 3;
        placeBall(40, 52, 0, 512);
        // With the count at 3, one frame of contact makes the fourth touch, which ends the point
        // as a fault.
        frames(1);
        assertEquals("a fourth touch in play", 4, left.touchCount);
        assertEquals(VolleyCanvas.STATE_FAULT, canvas.gameState);
        assertEquals("the point goes to the other side", 1, canvas.crabRight.score);
        assertFalse(canvas.leftWonPoint);
        assertFalse(canvas.inputEnabled);
        left.hitCooldown = 0;
        placeBall(40, 52, 0, 512);
        // Once pointScored is set, no crab can hit the ball, even with its cooldown cleared.
        canvas.pointScored = true;
        assertFalse(canvas.tryCrabHit(left, 1));
    }

    @Test
    public void bounceOffEdgeKeepsBallInsideAndMoving() {
        placeBall(6, 30, -900, 0);
        assertTrue(canvas.bounceOffEdge());
        // The ball at x 6 moving left at 900 is put back at 1792, which is 7 << 8, and sent right
        // at 600.
        assertEquals(1792, VolleyCanvas.ball.posX);
        assertEquals(600, VolleyCanvas.ball.velocityX);
        placeBall(154, 30, 1, 0);
        assertTrue(canvas.bounceOffEdge());
        // A ball at 154 moving right at only 1 is placed at 39168, which is 153 << 8, and sent
        // left at -256.
        assertEquals(39168, VolleyCanvas.ball.posX);
        assertEquals(-256, VolleyCanvas.ball.velocityX);
        placeBall(80, 30, 900, 0);
        assertFalse(canvas.bounceOffEdge());
    }

    @Test
    public void checkNetBounceSendsLowBallBackAndLetsHighBallOver() {
        // Each case first calls checkNetBounce at the starting x, so the next call sees the ball
        // cross from 84 to 87 pixels.
        canvas.checkNetBounce();
        placeBall(84, 50, 768, 0);
        canvas.checkNetBounce();
        VolleyCanvas.ball.posX = 87 << 8;
        assertTrue(canvas.checkNetBounce());
        assertEquals(-768, VolleyCanvas.ball.velocityX);
        // A low ball is placed at 22016 - 768, which is 86 << 8 less one step, on its own side of
        // the net, and its velocity is reversed.
        assertEquals(22016 - 768, VolleyCanvas.ball.posX);
        placeBall(84, 20, 768, 0);
        canvas.checkNetBounce();
        VolleyCanvas.ball.posX = 87 << 8;
        assertFalse("over the net", canvas.checkNetBounce());
        placeBall(88, 50, -768, 0);
        canvas.checkNetBounce();
        VolleyCanvas.ball.posX = 85 << 8;
        assertTrue(canvas.checkNetBounce());
        assertEquals(768, VolleyCanvas.ball.velocityX);
    }

    @Test
    public void updateCrabAIWaitsOrChasesByItsLevelsReactionLine() throws Exception {
        toServe();
        for (int level = 0; level < 9; level++) {
            // levelIndex is a short, so it is set with a Short.
            Emulator.set(canvas, "levelIndex", Short.valueOf((short) level));
            placeBall(73, 20, 512, 0);
            canvas.crabRight.posX = 150 << 8;
            canvas.crabRight.posY = canvas.crabRight.groundY;
            canvas.crabRight.velocityX = 900;
            canvas.updateCrabAI();
            // Levels 3 and 8 move away at a full step, levels 0 to 2 keep 600, and levels 4 to 7
            // move at half a step; for example, level 5 expects -MOVE_STEP / 2.
            int expected = level == 3 || level == 8 ? -VolleyCanvas.MOVE_STEP : level < 4 ? 600 : -VolleyCanvas.MOVE_STEP / 2;
            assertEquals("level " + level, expected, canvas.crabRight.velocityX);
        }
        VolleyCanvas.ball.onGround = true;
        canvas.updateCrabAI();
        assertEquals("it stops once the ball is down", 0, canvas.crabRight.velocityX);
    }

    @Test
    public void advanceLevelRecordsScoresRefillsOpponentInPlaceAndLastLevelNeedsFive() throws Exception {
        canvas.startNewMatch();
        byte[] pixels = (byte[]) Emulator.get(canvas, "crabRightPixels");
        canvas.crabLeft.score = 3;
        canvas.crabRight.score = 2;
        // advanceLevel(false) copies the scores into highScores[0] and [1] (3 and 2) and clears
        // the crabs' scores.
        canvas.advanceLevel(false);
        assertArrayEquals(new int[] {3, 2}, Arrays.copyOf(VolleyCanvas.highScores, 2));
        assertEquals(0, canvas.crabLeft.score);
        canvas.advanceLevel(true);
        // false, true, false leaves level 2, so the true call keeps the current level.
        canvas.advanceLevel(false);
        assertSame("the next opponent fills the same arrays", pixels, Emulator.get(canvas, "crabRightPixels"));
        assertEquals(2, Emulator.getInt(canvas, "levelIndex"));
        Emulator.set(canvas, "levelIndex", Short.valueOf((short) 8));
        // With levelIndex 8, the next rally needs five sets; once that level is won and the
        // highscores shown, it needs three again.
        canvas.startNextRally();
        assertEquals(5, VolleyCanvas.SETS_TO_WIN);
        canvas.gameState = VolleyCanvas.STATE_WIN_LEVEL;
        autoKey();
        assertEquals("level 9 won shows the highscores", VolleyCanvas.STATE_HIGHSCORES, canvas.gameState);
        canvas.startNextRally();
        assertEquals(3, VolleyCanvas.SETS_TO_WIN);
    }

    @Test
    public void loadOverlayItemsHideShowAndLabelByRow() {
        // Row 0 has no items, so -4 has nothing to open and is not taken by the overlay.
        canvas.loadOverlayItems(0);
        assertEquals(0, VolleyCanvas.overlayCount);
        assertFalse("no overlay to open", canvas.handleOverlayKey(-4));
        assertFalse(VolleyCanvas.overlayOpen);
        canvas.soundOn = false;
        canvas.loadOverlayItems(1);
        assertEquals(Arrays.asList("Start", "Help", "Info", "Sound is Off", "Vibrator is On", "Exit"), overlay());
        // -4 opens the overlay but returns false, so the canvas acts on the key as well.
        assertFalse("-4 opens and is handled again by the canvas", canvas.handleOverlayKey(-4));
        assertTrue(canvas.handleOverlayKey(-60));
        // While the overlay is open, a key it doesn't use, such as 5, is still taken and leaves
        // the cursor on 1.
        assertTrue(canvas.handleOverlayKey(5));
        assertEquals(1, VolleyCanvas.overlayCursor);
        canvas.loadOverlayItems(5);
        assertEquals(Arrays.asList("Exit"), overlay());
    }

    @Test
    public void parseNumberKeepsDigitsOnly() {
        // Only digits are kept, so "35-12" gives 3512; null and a string with no digits give 0.
        assertEquals(3512L, canvas.parseNumber("35-12"));
        assertEquals(0L, canvas.parseNumber(null));
        assertEquals(0L, canvas.parseNumber("IMEI"));
    }
}
