/*
 * Drives the Nokia VolleyGameCanvas through its menus, help, credits, versus screen, serve, rally,
 * point end, levels, pause and specials. Each test feeds the canvas key codes and paints frames
 * onto one shared 176x220 offscreen image. The helpers build on each other: toMenu, toServe and
 * toRally each assert the state they reach, so a later step starts from a checked position.
 * Positions are 8.8 fixed point, so pixel values are shifted left by 8 and a velocity of 512 moves
 * two pixels per frame. Fields read through the class, such as roundScores, winScore and
 * finalRallyFlag, are static, so they outlive the canvas that each test builds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Emulator;

/**
 * Jobs N2-N12 and N14 of the Nokia version and the rules they rest on. The MIDlet runs in the
 * emulator with its own canvas held through its paused flag; each test builds a canvas as the
 * MIDlet does and steps it frame by frame on an offscreen Graphics.
 */
public class NokiaJobsTest {
    static Image screen;
    static Graphics g;
    VolleyGameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start("BrateRex");
        // Holding the MIDlet's own canvas leaves the canvas built for each test as the only one
        // whose state changes.
        BrateRex.gameCanvas.paused = true;
        // The short sleep follows setting the flag, before the shared image is made.
        Thread.sleep(200);
        screen = Image.createImage(176, 220);
        g = screen.getGraphics();
    }

    @Before
    public void newCanvas() {
        // A fresh canvas per test resets every instance field. Static fields are not reset here.
        canvas = new VolleyGameCanvas();
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each paint runs one frame of game logic as well as drawing, so the frame count is
            // how the tests step time.
            canvas.paint(g);
        }
    }

    void keys(int... codes) {
        for (int code : codes) {
            // Sends every code in order, with no frame between them, so state changes that need a
            // frame must be followed by frames.
            canvas.keyPressed(code);
        }
    }

    /** Logo, title, main menu on New Game. */
    void toMenu() {
        // 53, 50, 56, 52, 54, 51 and 42 are the MIDP codes for the keys 5, 2, 8, 4, 6, 3 and star.
        // The two presses pass the logo and the title and reach state 12.
        keys(53, 53);
        assertEquals(12, canvas.gameState);
    }

    /** New Game, the versus screen skipped, the left crab on its serve. */
    void toServe() {
        toMenu();
        keys(53);
        // The frames between presses let the versus screen and the serve setup advance. Without
        // them the keys would land in the wrong sub state.
        frames(1);
        keys(53);
        frames(2);
        keys(53);
        assertEquals(1, canvas.subState);
    }

    /** The serve taken with 5: the rally runs. */
    void toRally() {
        toServe();
        keys(53);
        frames(1);
        assertEquals(2, canvas.subState);
    }

    void placeBall(int x, int y, int velX, int velY) {
        // Pixel coordinates are shifted by 8 into the fixed point the ball uses.
        canvas.ball.posX = x << 8;
        canvas.ball.posY = y << 8;
        canvas.ball.velX = velX;
        canvas.ball.velY = velY;
        // Clearing onGround keeps a placed ball in play, because tryHitBall and moveOpponentAi
        // treat a grounded ball as landed.
        canvas.ball.onGround = false;
    }

    /** Frames with the ball held high over the left half, so no point ends. */
    void framesWithBallHeld(int count) {
        for (int i = 0; i < count; i++) {
            // Placing the ball again before every frame keeps it at (80, 20) whatever the physics
            // did, so the rally never ends while crab moves are checked.
            placeBall(80, 20, 0, 0);
            canvas.paint(g);
        }
    }

    /** Drops the ball just above the ground at x, then steps the frame that lands it. */
    void landBallAt(int x) {
        // Placing the ball one pixel above its rest height with velY 512, that is 2 pixels per
        // frame, makes the next frame land it.
        placeBall(x, canvas.ballRestY - 1, 0, 512);
        frames(1);
    }

    void framesUntilState(int state, int limit) {
        // Stops at the target state or after the limit. The assert then reports a state that was
        // never reached.
        for (int i = 0; i < limit && canvas.gameState != state; i++) {
            canvas.paint(g);
        }
        assertEquals(state, canvas.gameState);
    }

    byte[] lastTone() throws Exception {
        // Reads the last tone data the sound object played, through its field playedData.
        return (byte[]) Emulator.get(canvas.sound, "playedData");
    }

    @Test
    public void mainMenuStepsStopsAtEndsTogglesSoundAndStartsGame() {
        toMenu();
        // Starting at index 1 (New Game), key 2 cannot go higher. Four downs and key 8 then stop
        // at 5, the last item.
        keys(50);
        assertEquals("up stops at New Game", 1, canvas.menuIndex);
        keys(-2, -2, -2, -2, 56);
        assertEquals("down stops at Exit", 5, canvas.menuIndex);
        keys(-1, -1, -1);
        assertEquals("Sound", VolleyGameCanvas.mainMenuItems[canvas.menuIndex]);
        // With Sound selected, -6 and -7 each flip soundOn, so the second press brings it back on.
        keys(-6);
        assertFalse(canvas.soundOn);
        keys(-7);
        assertTrue(canvas.soundOn);
        // Key 2 moves off Sound, then 5 starts the game from the versus sub state 0 of state 8.
        keys(50, 53);
        assertEquals(8, canvas.gameState);
        assertEquals(0, canvas.subState);
    }

    @Test
    public void helpShowsControlsThenSpecialsThenReturns() throws Exception {
        toMenu();
        keys(-2, -2, 53);
        assertEquals(1, canvas.menuMode);
        frames(1);
        Image control = Image.createImage("/control.png");
        // The help page draws control.png with its corner at (24, 9), so pixel (40, 30) of the
        // picture lands at (64, 39) on the screen.
        assertEquals("page 1 shows the controls picture", Emulator.pixel(control, 40, 30),
                Emulator.pixel(screen, 24 + 40, 9 + 30));
        keys(53);
        assertEquals("select turns to the specials", 1, canvas.pageOrScroll);
        keys(50);
        assertEquals("another key flips the page", 0, canvas.pageOrScroll);
        // Key 2 flips back to the specials, and -6 on that page leaves the help.
        keys(50, -6);
        assertEquals("select on the specials returns", 0, canvas.menuMode);
        assertEquals(12, canvas.gameState);
    }

    @Test
    public void aboutScrollsCreditsWithSuiteVersionAndSelectReturns() {
        toMenu();
        keys(-2, -2, -2, 53);
        assertEquals(2, canvas.menuMode);
        // The third credits line is built from the suite's midlet.version property.
        assertEquals("VERSION " + System.getProperty("midlet.version"), VolleyGameCanvas.creditsLines[2]);
        frames(3);
        // Three frames scroll the credits to 3, one step per frame.
        assertEquals(3, canvas.pageOrScroll);
        keys(-7);
        assertEquals(0, canvas.menuMode);
    }

    @Test
    public void newGameShowsVersusThenKeysSkipToServe() {
        toMenu();
        keys(53);
        assertEquals(0, canvas.round);
        assertEquals(0, canvas.spriteIndex);
        frames(5);
        // introTimer counts one per frame while the versus animation plays.
        assertEquals(5, canvas.introTimer);
        assertNotNull(canvas.vsNumberImage);
        keys(-1);
        // A key jumps the timer to 35, its end. Two more frames still leave the sub state at 0
        // until another key.
        assertEquals("a key skips the animation", 35, canvas.introTimer);
        frames(2);
        assertEquals(0, canvas.subState);
        keys(-1);
        assertEquals("a key after it goes to the serve", 1, canvas.subState);
        // Going to the serve drops the versus picture and loads the court.
        assertNull(canvas.vsNumberImage);
        assertNotNull(canvas.courtImage);
    }

    @Test
    public void leftServeWalksWithinItsSideAndServesCpuServeCountsDown() {
        toServe();
        // leftTurn is false while the left crab serves and true on the CPU's serve.
        assertFalse("the left crab serves first", canvas.leftTurn);
        int start = canvas.playerLeft.posX;
        keys(52);
        frames(1);
        // One frame with key 4 held moves the crab 1152, that is 4.5 pixels.
        assertEquals(start - 1152, canvas.playerLeft.posX);
        canvas.keyReleased(52);
        keys(54);
        frames(40);
        // Forty frames of key 6 walk the crab to its limit: 2048 (8 pixels) short of maxX. The
        // ball rides 4096 (16 pixels) to its right while the crab waits to serve.
        assertEquals("kept short of its side's bound", canvas.playerLeft.maxX - 2048, canvas.playerLeft.posX);
        assertEquals(canvas.playerLeft.posX + 4096, canvas.ball.posX);
        canvas.keyReleased(54);
        keys(51);
        // Key 3 takes the serve. The rally sub state starts and the crab leaves upward.
        frames(1);
        assertEquals(2, canvas.subState);
        assertTrue("the serve is a jump", canvas.playerLeft.velY < 0);

        // Forcing sub state 5 and advancing goes straight to the next rally without playing out a
        // point.
        canvas.subState = 5;
        canvas.advanceState();
        assertTrue("the next rally is the CPU's serve", canvas.leftTurn);
        frames(16 * 4);
        // After 64 frames the CPU's countdown has not ended. The 65th frame starts play.
        assertEquals(1, canvas.subState);
        frames(1);
        assertEquals("play starts after 3-2-1", 2, canvas.subState);
    }

    @Test
    public void rallyKeysMoveAndJumpCrabAndLandingBallScores() {
        toRally();
        framesWithBallHeld(40);
        // The crab is moved to x 40 so its moves stay inside the left side's bounds.
        canvas.playerLeft.posX = 40 << 8;
        keys(50);
        framesWithBallHeld(1);
        assertTrue("2 jumps", canvas.playerLeft.velY < 0);
        canvas.keyReleased(50);
        framesWithBallHeld(30);
        assertTrue(canvas.playerLeft.onGround);
        int x = canvas.playerLeft.posX;
        keys(-3);
        framesWithBallHeld(1);
        // One frame with the left arrow moves the crab 1440, that is 5.625 pixels.
        assertEquals("left arrow walks left", x - 1440, canvas.playerLeft.posX);
        canvas.keyReleased(-3);
        // A frame with no key between the presses keeps the release from running into the next
        // key.
        framesWithBallHeld(1);
        keys(51);
        framesWithBallHeld(1);
        assertTrue("3 jumps right", canvas.playerLeft.velY < 0 && canvas.playerLeft.velX > 0);
        canvas.keyReleased(51);
        framesWithBallHeld(30);

        // The crab is moved to x 10, away from x 60, so the dropped ball lands on the sand instead
        // of being returned.
        canvas.playerLeft.posX = 10 << 8;
        landBallAt(60);
        assertEquals("a ball landing on the left scores for the right", 1, canvas.playerRight.score);
        assertEquals(3, canvas.subState);
    }

    @Test
    public void pointEndShowsScorePansCameraAndStartsNextRally() {
        toRally();
        canvas.playerLeft.posX = 10 << 8;
        landBallAt(60);
        int startCamera = canvas.cameraX;
        int maxCamera = 0;
        boolean scoreShown = false;
        // Runs up to 600 frames until the next serve (sub state 1), recording whether the score
        // picture showed in sub state 5 and how far the camera moved right.
        for (int i = 0; i < 600 && canvas.subState != 1; i++) {
            canvas.paint(g);
            scoreShown |= canvas.subState == 5 && canvas.menuImage != null;
            maxCamera = Math.max(maxCamera, canvas.cameraX);
        }
        assertTrue(scoreShown);
        assertTrue("the camera panned toward the right crab", maxCamera > startCamera);
        assertEquals("the next rally starts, served by the CPU", 1, canvas.subState);
        assertTrue(canvas.leftTurn);
        assertEquals(1, canvas.playerRight.score);
    }

    @Test
    public void starFiveTimesWinsLevelCardThenNextLevelSkipsVersus() {
        toRally();
        // The first four star presses change no score. The fifth sets the left score to winScore.
        keys(42, 42, 42, 42);
        assertEquals(0, canvas.playerLeft.score);
        keys(42);
        assertEquals(VolleyGameCanvas.winScore, canvas.playerLeft.score);
        // The right crab is moved to x 220 so the ball at 150 lands on the right side and the left
        // crab scores.
        canvas.playerRight.posX = 220 << 8;
        landBallAt(150);
        framesUntilState(4, 600);
        keys(53);
        assertEquals(1, canvas.round);
        // The finished level's scores, 4 for the left crab and 0 for the right, are stored in
        // roundScores before the next level starts.
        assertEquals(4, VolleyGameCanvas.roundScores[0]);
        assertEquals(0, VolleyGameCanvas.roundScores[1]);
        assertEquals(8, canvas.gameState);
        frames(1);
        // On odd levels the first frame goes straight to the serve, and the opponent sprite stays
        // 0.
        assertEquals("odd levels skip the versus screen", 1, canvas.subState);
        assertEquals(0, canvas.spriteIndex);
    }

    @Test
    public void lostMatchShowsScoresThenMenu() {
        toRally();
        // With the right crab on 2, the landed ball gives it 3, which ends the match in the scores
        // state 7.
        canvas.playerRight.score = 2;
        canvas.playerLeft.posX = 10 << 8;
        landBallAt(60);
        framesUntilState(7, 600);
        assertEquals("one row of scores", 1, canvas.round);
        assertEquals(3, VolleyGameCanvas.roundScores[1]);
        frames(1);
        // One frame shows the score table, and 5 then returns to the main menu.
        keys(53);
        assertEquals(12, canvas.gameState);
    }

    @Test
    public void speedBallSpecialRunsItsTimeThenPopRestoresTheBall() {
        toRally();
        // Setting frameCounter to 140 makes the next frame drop a power-up.
        canvas.frameCounter = 140;
        framesWithBallHeld(1);
        assertTrue("a power-up falls", canvas.specialVisible);
        canvas.powerUp.frame = 0;
        // Power-up frame 0 is the speed ball. Placing it 7 pixels left of and 4 below the crab's
        // position makes the next frame count it as caught.
        canvas.powerUp.posX = (canvas.playerLeft.posX >> 8) - 7;
        canvas.powerUp.posY = (canvas.playerLeft.posY >> 8) + 4;
        framesWithBallHeld(1);
        assertTrue(canvas.specialActive);
        assertEquals(1, canvas.specialType);
        assertEquals(3, canvas.verticalBoost);
        assertEquals(5, canvas.horizontalBoost);
        assertTrue(canvas.specialTransition);
        framesWithBallHeld(8);
        assertFalse("the pop is over", canvas.specialTransition);
        // The opening pop takes 8 frames, and the timer then reads 15.
        assertEquals("the timer shows 15 after the pop", 15, canvas.specialCountdown);
        canvas.specialCountdown = 1;
        // A count of 1 and a start time of 0 make the next frames run the timer out.
        canvas.specialStartTime = 0;
        framesWithBallHeld(2);
        assertTrue("time out starts the closing pop", canvas.specialTransition);
        framesWithBallHeld(8);
        assertFalse(canvas.specialActive);
        assertEquals(2, canvas.verticalBoost);
        // After the closing pop both boosts return to 2.
        assertEquals(2, canvas.horizontalBoost);
    }

    @Test
    public void pauseMenuWrapsContinuesRestartsTogglesSoundQuitsToMenu() {
        toRally();
        // During a rally -6 opens the pause menu, state 21, on Continue.
        keys(-6);
        assertEquals(21, canvas.gameState);
        keys(-1);
        assertEquals("up from Continue wraps to Exit", 4, canvas.menuIndex);
        keys(-2);
        assertEquals(0, canvas.menuIndex);
        keys(53);
        assertEquals("Continue", 8, canvas.gameState);

        canvas.playerLeft.score = 2;
        // -7 reopens the pause menu, 8 moves down to Restart and 5 selects it. Restart returns to
        // the versus sub state with the scores cleared.
        keys(-7, 56, 53);
        assertEquals("Restart", 8, canvas.gameState);
        assertEquals(0, canvas.subState);
        assertEquals(0, canvas.playerLeft.score);

        frames(1);
        keys(53);
        // The presses and frames that follow reach the serve again before the canvas is hidden.
        frames(2);
        keys(53);
        canvas.hideNotify();
        assertEquals("hiding the canvas pauses the serve", 21, canvas.gameState);
        // Two downs reach Sound, and -6 toggles it without leaving the pause menu.
        keys(-2, -2, -6);
        assertFalse("Sound", canvas.soundOn);
        assertEquals(21, canvas.gameState);
        keys(-2, 53);
        assertEquals("Main Menu", 12, canvas.gameState);
        assertEquals(1, canvas.menuIndex);
    }

    @Test
    public void pauseExitAsksNoKeepsPlayingYesEndsMidlet() throws Exception {
        toServe();
        // -7 pauses at the serve, -1 wraps up to Exit, and 5 raises the quit prompt, shown by
        // pageOrScroll 1.
        keys(-7, -1, 53);
        assertEquals(1, canvas.pageOrScroll);
        frames(1);
        keys(-1);
        assertEquals("only select keys act on the prompt", 4, canvas.menuIndex);
        keys(-7);
        assertEquals("-7 answers No", 0, canvas.pageOrScroll);
        assertFalse(Emulator.destroyed(BrateRex.instance));
        // Pressing 5 again brings the prompt back, and -6 then answers Yes.
        keys(53, -6);
        assertTrue("Yes ends the MIDlet", Emulator.destroyed(BrateRex.instance));
    }

    @Test
    public void soundOnHandsEachToneToSpeakerAndOffNothing() throws Exception {
        toMenu();
        keys(-2);
        // Moving in the menu with sound on hands the speaker this exact tone data.
        assertArrayEquals(new byte[] {2, 74, 58, -128, 64, 0, -46, -88, 73, 98, -124, -123, 98, 68, 0}, lastTone());
        // Up returns to New Game. The keys and frames that follow reach the serve and take it, so
        // the ball can be landed during a rally.
        keys(-1, 53);
        frames(1);
        keys(53);
        frames(2);
        keys(53, 53);
        frames(1);
        canvas.playerLeft.posX = 10 << 8;
        landBallAt(60);
        assertArrayEquals("ball down", new byte[] {2, 74, 58, -128, 64, 0, -46, -88, 41, 66, 116, 37, 66, 52, 0},
                lastTone());
        // playCount, read before sound is turned off, must not grow over 200 frames and a key
        // press.
        int played = Emulator.getInt(canvas.sound, "playCount");
        canvas.soundOn = false;
        frames(200);
        keys(53);
        assertEquals(played, Emulator.getInt(canvas.sound, "playCount"));
    }

    @Test
    public void pollKeysTakesNewKeyFirstLowestBitAndKeepsQuickTapOneFrame() {
        canvas.heldKeys = 4;
        // Key 4 is held, and keys 8 and 16 are new. New keys come first, lowest bit first, then
        // the held ones.
        canvas.pressedKeys = 8 | 16;
        canvas.pollKeys();
        assertEquals("a new key wins, lowest bit first", 8, canvas.currentKey);
        canvas.pollKeys();
        assertEquals(16, canvas.currentKey);
        canvas.pollKeys();
        assertEquals("then the held ones", 4, canvas.currentKey);

        canvas.heldKeys = 0;
        canvas.pressedKeys = 2;
        // A key both pressed and released before the poll is still delivered once and then
        // cleared.
        canvas.releasedKeys = 2;
        canvas.pollKeys();
        assertEquals("pressed and released between frames still counts once", 2, canvas.currentKey);
        canvas.pollKeys();
        assertEquals(0, canvas.currentKey);
    }

    @Test
    public void tryHitBallReturnsBallUpCountsTouchAndCoolsDown() {
        toRally();
        Player left = canvas.playerLeft;
        left.posX = 50 << 8;
        left.posY = canvas.restingY << 8;
        left.velX = 0;
        left.velY = 0;
        // Crab and ball stand at the same spot with the ball falling at 768 (3 pixels per frame).
        placeBall(50, canvas.restingY, 0, 768);
        canvas.prevBallX = canvas.ball.posX;
        // The previous ball position, 10 pixels higher, makes the ball arrive from above.
        canvas.prevBallY = canvas.ball.posY - (10 << 8);
        canvas.playerRight.touchCount = 2;
        assertTrue(canvas.tryHitBall(left, 1));
        // The ball leaves at -1536, 6 pixels per frame upward.
        assertEquals("a ball from above leaves upward", -1536, canvas.ball.velY);
        assertEquals(1, left.touchCount);
        assertEquals("the other side's count resets", 0, canvas.playerRight.touchCount);
        // A second try at once fails while hitCooldown is set. Clearing it tests the landed and
        // point-over cases one at a time.
        assertFalse("cooldown", canvas.tryHitBall(left, 1));
        left.hitCooldown = 0;
        canvas.ball.onGround = true;
        assertFalse("no touch after the ball landed", canvas.tryHitBall(left, 1));
        canvas.ball.onGround = false;
        canvas.pointOver = true;
        assertFalse("no touch once the point is over", canvas.tryHitBall(left, 1));
        canvas.pointOver = false;
        placeBall(50, canvas.restingY - 10, 0, 0);
        // A ball 10 pixels above the crab's rest height meets only its upper 16 pixels and is not
        // returned.
        assertFalse("the normal left crab's upper 16 px return nothing", canvas.tryHitBall(left, 1));
        placeBall(50 - 21, canvas.restingY + 10, 0, 0);
        // A ball 21 pixels left of the crab meets it with the ball's right half only and is still
        // returned.
        assertTrue("a crab meeting only the ball's right half returns it", canvas.tryHitBall(left, 1));
    }

    @Test
    public void bounceWallReversesAndDampsAndNeverStops() {
        placeBall(canvas.ballMinX, 50, -900, 0);
        assertTrue(canvas.bounceWall());
        // + binds before <<, so the expected position is (ballMinX + 1) << 8, one pixel inside the
        // wall. The speed of 900 comes back as 600, two thirds of it, in the other direction.
        assertEquals(canvas.ballMinX + 1 << 8, canvas.ball.posX);
        assertEquals(600, canvas.ball.velX);
        placeBall(canvas.ballMaxX, 50, 1, 0);
        assertTrue(canvas.bounceWall());
        assertEquals(canvas.ballMaxX - 1 << 8, canvas.ball.posX);
        // A speed of 1 damps to 0, so the bounce sets -256, one pixel per frame away from the
        // wall.
        assertEquals("a bounce rounding to 0 keeps moving away from the wall", -256, canvas.ball.velX);
        placeBall(100, 50, 900, 0);
        assertFalse(canvas.bounceWall());
    }

    @Test
    public void bounceOffNetTopBouncesUpSideSendsBack() {
        // A ball at (112, 63) falling at 512 lands on the net top and goes up at -256.
        placeBall(112, 63, 0, 512);
        assertTrue("landing on the net top", canvas.bounceOffNet());
        assertEquals(-256, canvas.ball.velY);
        placeBall(108, 90, 512, 0);
        assertTrue("hitting the net's side", canvas.bounceOffNet());
        assertEquals(-512, canvas.ball.velX);
        // The ball is pushed to (112 - ballWidth) << 8, flush against the net's left side, moving
        // back at the same speed.
        assertEquals(112 - VolleyGameCanvas.ballWidth << 8, canvas.ball.posX);
        placeBall(60, 90, 512, 0);
        assertFalse(canvas.bounceOffNet());
    }

    @Test
    public void moveOpponentAiCapsSpeedPerLevelAndStopsAtBoundAndAfterLanding() {
        toRally();
        Player right = canvas.playerRight;
        placeBall(200, 20, 0, 0);
        right.posX = 130 << 8;
        // A huge velX shows the cap. On level 1 it is 1152.
        right.velX = 100000;
        canvas.moveOpponentAi();
        assertEquals(1152, right.velX);
        canvas.round = 8;
        VolleyGameCanvas.finalRallyFlag = false;
        right.velX = 100000;
        canvas.moveOpponentAi();
        // round 8 is the last level, and with finalRallyFlag clear the cap rises to 1316.
        assertEquals("the last level allows more", 1316, right.velX);
        VolleyGameCanvas.finalRallyFlag = true;
        right.velX = 100000;
        canvas.moveOpponentAi();
        assertEquals("until the CPU's first touch after its serve", 1152, right.velX);
        // At maxX the crab gets velX 0 instead of the capped speed.
        right.posX = right.maxX;
        right.velX = 100000;
        canvas.moveOpponentAi();
        assertEquals("stops at its bound", 0, right.velX);
        right.posX = 150 << 8;
        canvas.ball.onGround = true;
        right.velX = 100000;
        canvas.moveOpponentAi();
        assertEquals("stops once the ball is down", 0, right.velX);
    }

    @Test
    public void nextLevelRecordsScoresRestartKeepsLevelLastLevelNeedsFive() {
        toRally();
        canvas.playerLeft.score = 3;
        canvas.playerRight.score = 1;
        // true moves to the next level, storing the scores in the next free pair of roundScores
        // and clearing the crab scores.
        canvas.nextLevel(true);
        assertEquals(1, canvas.round);
        assertEquals(3, VolleyGameCanvas.roundScores[0]);
        assertEquals(1, VolleyGameCanvas.roundScores[1]);
        assertEquals(0, canvas.playerLeft.score);
        canvas.nextLevel(false);
        assertEquals("restart keeps the level", 1, canvas.round);
        canvas.nextLevel(true);
        // The level is 1 before this call, so the opponent sprite changes when the level becomes
        // 2.
        assertEquals("a new opponent every second level", 1, canvas.spriteIndex);
        canvas.round = 7;
        canvas.nextLevel(true);
        // From round 7 the next level is the last one and needs 5 points. One call past it,
        // winScore is 3 again.
        assertEquals(5, VolleyGameCanvas.winScore);
        canvas.nextLevel(true);
        assertEquals(3, VolleyGameCanvas.winScore);
        canvas.gameState = 4;
        canvas.round = 8;
        keys(53);
        // In the level card state 4 on round 8, that is level 9, key 5 shows the final scores
        // instead of another level.
        assertEquals("level 9 won shows the scores", 7, canvas.gameState);
        canvas.resetGame();
        assertEquals(0, canvas.round);
        assertEquals(0, VolleyGameCanvas.roundScores[0]);
    }

    @Test
    public void fourTouchesInARowLoseThePoint() {
        toRally();
        framesWithBallHeld(1);
        // A fourth touch in a row on the left side gives the point to the right crab on the next
        // frame.
        canvas.playerLeft.touchCount = 4;
        framesWithBallHeld(1);
        assertTrue(canvas.pointOver);
        assertEquals(1, canvas.playerRight.score);
        assertEquals(4, canvas.subState);
    }

    @Test
    public void transformedCrabIsRestoredWhenItsTimeRunsOut() {
        toRally();
        canvas.frameCounter = 140;
        framesWithBallHeld(1);
        canvas.powerUp.frame = 1;
        canvas.powerUp.posX = (canvas.playerLeft.posX >> 8) - 7;
        canvas.powerUp.posY = (canvas.playerLeft.posY >> 8) + 4;
        framesWithBallHeld(1);
        assertEquals(2, canvas.specialType);
        // Power-up frame 1 turns the crab into a form 41 or 16 pixels wide instead of 27.
        int width = canvas.playerLeft.sprite.frames[0].getWidth();
        assertTrue("big or small form", width == 41 || width == 16);
        // (leftBound - (width - 27) * 2 / 3) << 8: a 41-pixel crab gets 28 / 3 = 9 pixels less
        // room, and a 16-pixel crab gets -22 / 3 = -7, which is 7 more.
        assertEquals(canvas.leftBound - (width - 27) * 2 / 3 << 8, canvas.playerLeft.maxX);
        canvas.specialCountdown = 1;
        canvas.specialStartTime = 0;
        // Twenty frames cover the timeout and its pop, after which the normal sprite and bound
        // return.
        framesWithBallHeld(20);
        assertFalse(canvas.specialActive);
        assertEquals(27, canvas.playerLeft.sprite.frames[0].getWidth());
        assertEquals(canvas.leftBound << 8, canvas.playerLeft.maxX);
    }

    @Test
    public void armedBombTouchedLosesThePointAndExplodes() {
        toRally();
        canvas.frameCounter = 140;
        framesWithBallHeld(1);
        canvas.powerUp.frame = 2;
        canvas.powerUp.posX = (canvas.playerLeft.posX >> 8) - 7;
        canvas.powerUp.posY = (canvas.playerLeft.posY >> 8) + 4;
        framesWithBallHeld(10);
        // Power-up frame 2 is the bomb, and ballHeight is 24 while it is in play.
        assertEquals("the bomb", 3, canvas.specialType);
        assertEquals(24, VolleyGameCanvas.ballHeight);
        canvas.specialCountdown = 0;
        framesWithBallHeld(1);
        // A countdown of 0 becomes -1 on the next frame, which arms the bomb.
        assertEquals("armed", -1, canvas.specialCountdown);
        Player left = canvas.playerLeft;
        left.hitCooldown = 0;
        // The ball is placed 10 pixels above the crab, falling at 3 pixels per frame, with the
        // previous position equal to the current one.
        placeBall(left.posX >> 8, (left.posY >> 8) - 10, 0, 768);
        canvas.prevBallX = canvas.ball.posX;
        canvas.prevBallY = canvas.ball.posY;
        assertTrue(canvas.handleCollisions());
        assertEquals(1, canvas.playerRight.score);
        frames(1);
        assertTrue("it explodes", canvas.ballExploding);
        assertEquals(3, canvas.subState);
        frames(4);
        assertFalse(canvas.ballExploding);
        // Four frames finish the explosion, and the point is not counted twice.
        assertEquals(1, canvas.playerRight.score);
    }
}
