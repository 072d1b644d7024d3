/*
 * Runs a one-on-one beach volleyball game on a 128 by 128 full-screen canvas. A thread in run
 * repaints at a steady pace, and paint both advances the game and draws it, choosing its work by
 * gameState and, during play, by subState. keyPressed and keyReleased only record key bits, and
 * pollKeys turns those bits into one current key per frame. In the rally step the opponent AI,
 * ball and player physics, handleCollisions and tryHitBall, and the power-up logic in
 * updateSpecialBall work on shared fields, and points are awarded when the ball lands or one side
 * touches it four times. swapImages, renderLabel and releaseImages load, prebuild and drop images
 * around each screen change to keep memory small, and every frame is drawn into screenBuffer
 * before being copied to the display; positions and speeds are in 1/256 pixel units and are
 * shifted right by 8 for drawing.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class VolleyGameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Time at which the current frame started; run measures the frame's length from it to decide how
   * long to yield or sleep.
   */
  long lastFrameTime;
  int tempX;
  int tempY;
  int tempIndex;
  /**
   * Counts painted frames; paint adds one after every frame and setState, advanceState and several
   * phase changes reset it to 0. Bit tests on it time blinking text, the serve countdown and the
   * audience animation.
   */
  int frameCounter;
  /**
   * Step inside the current state. While playing (gameState 8) the code uses 0 for the versus
   * intro, 1 for waiting on a serve, 2 for the rally, 3 after the ball lands, 4 after a fourth
   * touch, 5 before the next point, 6 when the player has won the level and 7 when the CPU has; in
   * the title demo it walks through the scripted rally.
   */
  short subState;
  /**
   * Opponent number, set to round / 2 on even rounds. It picks /spriteN.png, the /vsN.png picture,
   * the pair in spriteSizes and the three lines in introLines.
   */
  short spriteIndex;
  short animFrame = 0;
  /**
   * Small step counter reused by the camera pan after a point (0 to 3) and by the timed steps of
   * the title demo.
   */
  short phaseTimer = 0;
  /**
   * Serve countdown shown while the CPU serves: starts at 3, drops once every 16 frames, and the
   * rally begins when it reaches -1.
   */
  short countdown;
  /**
   * Horizontal offset of the tiled background, kept in 0..63 so the two-tile pattern repeats
   * without a seam.
   */
  short scrollX = 0;
  /**
   * Frames during which each side may not jump after a low hit, index 0 for the player and 1 for
   * the CPU; tryHitBall sets 6 and the rally step counts it down.
   */
  short[] blockTimers = {0, 0};
  boolean paused = false;
  boolean soundOn = true;
  /**
   * True while the dust cloud from a hit is being drawn; it goes false after the cloud's fourth
   * frame.
   */
  boolean trailActive = false;
  boolean showStartHint = true;
  // key bits: 1 jump, 2 left, 4 right, 8 jump right / serve, 16 jump left
  short pressedKeys;
  /**
   * Bits of keys released; pollKeys clears a released bit from heldKeys only once the press has
   * been seen, so a tap shorter than a frame still acts for one frame.
   */
  short releasedKeys;
  /**
   * Bits of keys that pollKeys has taken from pressedKeys and that stay active until released.
   */
  short heldKeys;
  /**
   * The single key bit acted on this frame: the lowest new press if there is one, else the lowest
   * held key, else 0.
   */
  short currentKey;
  /**
   * True while a power-up icon falls down the court and can be picked up.
   */
  boolean specialVisible = false;
  /**
   * True from the pickup of a power-up until its effect ends; while it is set, updateSpecialBall
   * rather than drawScene draws the players, referee and ball.
   */
  boolean specialActive = false;
  /**
   * True while the bomb's explosion frames play; the after-point step then skips its message and
   * ball motion.
   */
  boolean ballExploding = false;
  /**
   * When false, the ball is not moved after a point and updateSpecialBall does not draw the normal
   * ball, as during an explosion pop or the bomb blast.
   */
  boolean ballNormal = true;
  /**
   * True while the explosion pop that starts or ends a special plays; the rally step freezes
   * physics until it ends.
   */
  boolean specialTransition = false;
  boolean specialAnimating = false;
  /**
   * Time of the last one-second tick of specialCountdown. Continuing from the pause menu sets it
   * to the current time so paused time is not counted.
   */
  long specialStartTime;
  /**
   * Seconds left on a special, 16 at pickup. 0 ends a timed special, -1 means the bomb is armed,
   * and -2 to -6 step through the bomb's explosion frames.
   */
  int specialCountdown;
  byte specialType;
  /**
   * Side that took the power-up: touchesPowerUp sets 0 for the player and 1 for the CPU. For the
   * transform special it becomes side * 2 plus 0 or 1, so values below 2 mean the player and even
   * values mean the big form.
   */
  byte hitSide;
  Sprite powerUp;
  /**
   * Factors applied to a hit as speed * boost / 2, so the normal 2 leaves speeds unchanged; the
   * speed special sets 3 and 5.
   */
  short verticalBoost = 2;
  short horizontalBoost = 2;
  /**
   * Divisor from powerUp.frame to the index of the icon drawn; set to 1 when an icon spawns, so
   * frame and icon index are equal.
   */
  public static short powerFrameStep = 8;
  /**
   * Corners of the square that renderLabel fills behind the pause menu; it resizes them to 90 for
   * the fill and sets them back to 128 afterwards.
   */
  int polyX[] =
    {
      0, 128, 128, 0
    };
  int polyY[] =
    {
      0, 0, 128, 128
    };
  public static short ballWidth = 17;
  public static short ballHeight = 17;
  public static short playerWidth = 27;
  public static short playerHeight = 24;

  /**
   * Frame width and height of each opponent's sprite in pairs, read at index 2 * spriteIndex. For
   * example round 4 gives spriteIndex 2 and frames of 27 by 24.
   */
  public static final short spriteSizes[] =
    {
      23, 19, 27, 20, 27, 24, 23, 23, 30,
    22};
  /**
   * Five audience seats as x, y pairs; loadAudience puts three spectators on three different
   * seats, drawn with their bottom edge at y.
   */
  public static final short audiencePositions[] =
    {
      14, 90, 32, 89, 85, 87, 143, 89, 165,
    88};
  public static final short bodyWidths[] =
    {
      15, 23, 20, 21, 19, 20, 23, 16, 14,
    23};
  // 4 level card, 7 scores, 8 playing, 9 title demo, 12 main menu, 20 logo, 21 pause menu
  short gameState;
  /**
   * Main-menu screen: 0 shows the item chooser, 1 the two help pages, 2 the scrolling credits.
   */
  short menuMode = 0;
  /**
   * Selected row of the active menu, kept between menuMin and menuMax: 1 to 5 in the main menu and
   * 0 to 4 in the pause menu.
   */
  short menuIndex;
  short menuMin;
  short menuMax;
  /**
   * The main menu reads these by menuIndex, and keyPressed acts on 1 new game, 2 sound, 3 help, 4
   * credits and 5 exit.
   */
  public static final String mainMenuItems[] =
    {
      "Continue", "New Game", "Sound", "Help", "About",
    "Exit"
    };
  public static final String pauseMenuItems[] =
    {
      "Continue", "Restart", "Sound", "Main Menu", "Exit"
    };
  /**
   * Lines shown by the credits scroll (menuMode 2); each takes the font height plus 4 pixels and
   * the list wraps around. The version line is read from the application properties when the class
   * is loaded.
   */
  public static final String creditsLines[] =
    {
      " ", "Summer Volley", "VERSION " + BrateRex.instance.getAppProperty(
      "MIDlet-Version"),
      "COPYRIGHT 2003", "Tidewater", " ", "Info and Support",
      "www.tidewater.example",
      "support@", "tidewater.example", " ", "Originally", "developed by",
      "Tidewater(c)2002",
      " ", "ADAPTATION", "TEAM", " ", "Programming", "Alan Brook",
      " ", "Game Design", "Carla Finch", " ", "Art Director",
      "Dean Marsh",
      " ", "Artist", "Erin Holt", "Frank Pike", " ", "Quality Assurance",
      "Gina Rowe",
      "Hugo Lane", "Iris Moss", "Jack Vale", "Kurt N. Ashby",
      "Leon Carver",
      "Mark Dunn", "Nora Quinn", " ", "Producer", "Oscar Penn",
      " ", "Project Manager", "Paula West", " ", "Special thanks",
      "to Robin",
      " ", " ", " ", " ", " ", " ", " ", " "
    };
  /**
   * Taunts shown on the versus screen, three per opponent, read from index 3 * spriteIndex.
   */
  public static final String introLines[] =
    {
      "LISTEN TO ME,", "I'M THE STAR", "HERE, GOT IT??",
    "CRAB? YUMMY!", "I LOVE CRABS,", "ROASTED!", "THIS BEACH AIN'T",
    "BIG ENOUGH FOR", "THE TWO OF US!!!", "KNOW WHAT? YOU", "ARE GONNA SLEEP",
    "WITH THE FISHES!", "I'M GONNA TURN", "YA INTO A", "FISHBURGER!!!"
    };
  /**
   * One Sound object, created in the constructor, that playMusic loads with a new tune before each
   * play.
   */
  public Sound sound;

  /**
   * X offset and width in fontImage of each glyph used by drawText: 0 to 25 are letters, 26 to 35
   * digits and 36 to 45 punctuation. For 'C', index 2 gives offset 16 and width 8.
   */
  public static short[] glyphOffsets =
    {
      0, 8, 16, 24, 32, 40, 48, 57, 65, 71, 80, 88, 95, 106, 114, 122, 130, 138, 146, 154,
      162, 170, 178, 189, 198, 206, 214, 221, 229, 236, 243, 252, 259, 266, 273, 280, 287, 297, 301, 307,
      310, 314, 326, 332, 338, 343 };
  public static short[] glyphWidths =
    {
      8, 8, 8, 8, 8, 8, 9, 8, 6, 9, 8, 7, 11, 8, 8, 8, 8, 8, 8, 8,
      8, 8, 11, 9, 8, 8, 7, 8, 7, 7, 9, 7, 7, 7, 7, 7, 10, 4, 6, 3,
      4, 12, 6, 6, 5, 10 };
  /**
   * Pieces of /char2.png used by the score display in renderLabel: indices 0 to 5 are drawn for
   * score values and index 7 is placed between the two scores.
   */
  public static short[] frameOffsets =
    { 0, 17, 25, 45, 64, 82, 99, 106 };
  public static short[] frameWidths =
    { 16, 7, 19, 18, 17, 16, 6, 13 };
  /**
   * Pieces of the serve message image: piece 0 is drawn at the top while waiting, piece 1 when the
   * countdown reaches 0, and pieces 2 to 4 for countdown 3, 2 and 1 through index 5 - countdown.
   * Countdown 3 gives piece 2 at offset 132 and width 17.
   */
  public static short[] pieceOffsets =
    { 0, 68, 115, 132, 149 };
  public static short[] barWidths =
    { 68, 47, 17, 17, 13 };
  /**
   * X of the ">" marker for each pause-menu row.
   */
  public static short[] arrowX =
    { 24, 28, 25, 20, 40 };
  // x, y, frame width, frame height, frame count, horizontal strip flag
  public static final short layoutTable[][] =
    {
      { 0, 0, 15, 23, 2, 0 },
      { 15, 0, 14, 23, 2, 0 },
      { 29, 0, 20, 21, 2, 0 },
      { 49, 0, 19, 20, 2, 0 },
      { 68, 0, 23, 16, 2, 0 },
      { 64, 0, 13, 48, 1, 0 },
      { 0, 34, 14, 15, 4, 1 },
      { 0, 14, 16, 16, 4, 1 },
      { 0, 0, 29, 14, 1, 0 },
      { 29, 0, 19, 10, 1, 0 },
      { 48, 0, 13, 8, 1, 0 },
      { 48, 8, 7, 5, 1, 0 } };

  /**
   * Points needed to win a level: nextLevel sets 5 on round 8 and 3 otherwise.
   */
  public static short winScore = 3;
  /**
   * Right limit of the player's feet in pixels: 112 - 2 * 27 / 3 = 94, so the player stays left of
   * the net at x 112.
   */
  public short leftBound = (short)(112 - 2 * playerWidth / 3);
  public short groundY = 115;
  /**
   * Top of a standing player: 118 - 24 = 94 pixels, so its feet rest on y 118.
   */
  public short restingY = (short)(118 - playerHeight);
  /**
   * Left limit of the CPU side: 112 + 18 = 130 pixels; with fieldRight 224 this gives a half width
   * of 94 and a centre of 177.
   */
  public short netRightX = (short)(112 + 2 * playerWidth / 3);
  public short fieldRight = 224;
  public short rightHalfWidth = (short)(fieldRight - netRightX);
  public short rightCenterX = (short)(netRightX + rightHalfWidth / 2);
  public short opponentGroundY = 115;
  public short opponentRestY = (short)(118 - playerHeight);
  /**
   * Ball limits in pixels: 8 to 216 across, with the resting top at 118 - 17 + 1 = 102.
   */
  public short ballMinX = (short)(ballWidth / 2);
  public short ballMaxX = (short)(224 - ballWidth / 2);
  public short ballGroundY = 119;
  public short ballRestY = (short)(118 - ballHeight + 1);
  Image logoImage = null;
  Image tempImage = null;
  Image vsScrabImage = null;
  Image vsNumberImage = null;
  Image vsImage = null;
  Image messageImage = null;
  Image titleImage = null;
  Image backgroundImage = null;
  Image cornerIcon = null;
  Image levelImage = null;
  Image levelTitleImage = null;
  Image levelNumbers = null;
  Image controlImage = null;
  Image fontImage = null;
  Image hudImage = null;
  Image unusedImage = null;
  Image menuImage = null;
  Image timerLabelImage = null;
  Image soundToggleImage = null;
  /**
   * Frame counts for timed phases: [0] logo time, [1] message time after a point, [3] wait between
   * the two camera pans and [4] wait before the next step.
   */
  public static final int phaseLimits[] =
    {
      20, 50, 50, 10, 30
    };
  Font menuFont;
  Player playerLeft;
  Player playerRight;
  Player ball;
  Sprite referee;
  Sprite explosion;
  Sprite dustCloud;
  Sprite audience[] = new Sprite[3];
  Random random;
  public boolean leftTurn;
  public boolean pointOver;
  public boolean playerWonPoint;
  /**
   * Current level counted from 0; levels 0 to 8 are played and 9 means all are done.
   */
  public short round;
  /**
   * Final score of each level as player, CPU pairs at 2 * round and 2 * round + 1.
   */
  public static int roundScores[] =
    new int[18];
  /**
   * Shared by several screens: the help page (0 or 1), the credits scroll position in pixels, and
   * in the pause menu a flag that the exit confirmation box is showing.
   */
  short pageOrScroll;
  int rowIndex;
  int prevBallX;
  int prevBallY;
  /**
   * The off-screen frame every screen draws into; paint copies it to the display at the end of
   * each frame.
   */
  public static Image screenBuffer;
  public static Image courtImage;
  public static Graphics offGraphics;
  public static Graphics courtGraphics;
  public static DirectGraphics directGraphics;
  /**
   * Horizontal view offset into the 224-pixel court, 0 to 96, so the 128-pixel screen covers world
   * x cameraX to cameraX + 127.
   */
  public short cameraX;
  public short cameraY = 0;
  /**
   * Frames spent in the versus intro; it runs to 36 and a key press then starts the serve.
   */
  int introTimer;
  int transitionX;
  int slideOffset;
  int transitionY;
  /**
   * Presses of the star key during play; resetRally clears it.
   */
  short secretCounter = 0;
  /**
   * Work values of moveOpponentAi: the ball's position and speed in pixels and the gap from the
   * CPU to the predicted ball.
   */
  public static int aiDeltaX;
  public static int aiDeltaY;
  public static int ballPredictX;
  public static int ballPredictY;
  public static int predictVelX;
  public static int predictVelY;
  // per level: reach limit, x offset, random spread, velocity weight, velocity divisor
  public static final int[][] aiTable =
    {
      {112 + ballWidth, ballWidth * 3 / 3 + 2, 11, 3, 4},
      {112 + ballWidth / 2, ballWidth * 3 / 3 + 2, 11, 3, 4},
      {112, ballWidth * 2 / 3 + 2, 9, 4, 5},
      {112 - ballWidth / 2, ballWidth * 2 / 3 + 2, 9, 4, 5},
      {112, ballWidth / 2 + 2, 7, 3, 4},
      {112, ballWidth / 2 + 2, 7, 3, 4},
      {112, ballWidth / 3 + 2, 5, 2, 3},
      {112, ballWidth / 3 + 2, 5, 2, 3},
      {112, ballWidth / 3 + 2, 5, 2, 2}
    };
  /**
   * Set when the CPU serves on round 8 and cleared when the CPU hits the ball; while it is set,
   * round 8 keeps the usual 1152 speed cap instead of 1316.
   */
  static boolean finalRallyFlag;

  /**
   * Frame loop of the game thread: each pass repaints, waits for paint to finish, then waits out
   * the rest of the frame.
   */
  public void run()
  {
    while (true)
    {
      // hideNotify sets paused, so no frames are drawn while the canvas is hidden; the loop yields
      // until showNotify clears it.
      if (paused)
      {
        Thread.yield();
        continue;
      }
      lastFrameTime = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      // Outside the main and pause menus each frame lasts at least 50 ms, by yielding until then.
      if (gameState != 12 && gameState != 21)
      {
        // busy frame of at least 50 ms while playing
        do
        {
          Thread.yield();
        }
        while (System.currentTimeMillis() - lastFrameTime < 50L);
        continue;
      }
      // Menus sleep away the rest of an 80 ms frame: if paint took 30 ms, the thread sleeps for
      // about 50 ms.
      if (80L - (System.currentTimeMillis() - lastFrameTime) > 0L)
      {
        try
        {
          Thread.sleep(80L - (System.currentTimeMillis() - lastFrameTime));
        }
        catch (Exception _ex)
        {
        }
      }
    }
  }

  /**
   * Drops the images of the screen being left (oldID), collects garbage, then loads those needed
   * by loadID. Each image is loaded only when its field is null, and any load error is swallowed,
   * leaving the field null.
   */
  void swapImages(short loadID, short oldID)
  {
    switch (oldID)
    {
        case 2:
            vsScrabImage = null;
            vsNumberImage = null;
            vsImage = null;
            backgroundImage = null;
            releaseImages(16);
            break;

        case 4:
            backgroundImage = null;
            levelImage = null;
            levelTitleImage = null;
            levelNumbers = null;
            break;

        case 7:
            backgroundImage = null;
            break;

        case 8:
            courtImage = null;
            messageImage = null;
            explosion = null;
            break;

        case 9:
        case 12:
            backgroundImage = null;
            titleImage = null;
            controlImage = null;
            courtImage = null;
            // Leaving the main menu swaps the menu font image /charred.png back to /char.png;
            // entering the menu (loadID 12) does the reverse.
            if (oldID == 12) {
                try {
                    fontImage = null;
                    System.gc();
                    fontImage = Image.createImage("/char.png");
                } catch (Exception _ex) {}
            }
            break;

        case 20:
            logoImage = null;
            break;

        default:
            break;
    }
    System.gc();
    try
    {
      switch (loadID)
      {
          case 2:
            // Versus screen: builds the three taunt lines into menuImage before loading the
            // picture of the current opponent.
            renderLabel(16);
            if (vsNumberImage == null)
            {
              vsScrabImage = Image.createImage("/vscrab.png");
              vsNumberImage = Image.createImage("/vs" + spriteIndex
                +
                ".png");
              vsImage = Image.createImage("/vs.png");
            }
            if (backgroundImage == null)
              backgroundImage = Image.createImage("/gamebk.png");
            break;

          case 4:
            if (levelImage == null)
            {
              // Level picture: rounds 0 to 3 use pictures 1 to 4, rounds 4 to 7 reuse them, and
              // round 8 uses picture 5. Round 5 gives 6 - 4 = 2, and tempY then holds the vertical
              // offset drawLevelCard uses for that layout.
              int index = round + 1;
              if (round == 8)
                index = 5;
              else if (round > 3)
                index -= 4;
              levelImage = Image.createImage("/" + index + ".png");
              if (index == 1)
                tempY = 10;
              else if (index == 2)
                tempY = 0;
              else if (index == 3)
                tempY = 20;
              else if (index == 4)
                tempY = 10;
            }
            if (levelTitleImage == null)
              levelTitleImage = Image.createImage("/level.png");
            if (levelNumbers == null)
              levelNumbers = Image.createImage("/leveln" + (round / 3 + 1)
                +
                ".png");
            if (backgroundImage == null)
              backgroundImage = Image.createImage("/gamebk.png");
            break;

          case 7:
            if (backgroundImage == null)
              backgroundImage = Image.createImage("/gamebk.png");
            break;

          case 8:
            if (courtImage == null)
              courtImage = Image.createImage("/field.png");
            if (explosion == null)
            {
              tempImage = Image.createImage("/trans.png");
              // Explosion pop used when a special starts or ends: four frames of 23 by 22.
              explosion = new Sprite(tempImage, 23, 22, 0, 4);
              tempImage = null;
            }
            loadMessage(1);
            break;

          case 9:
          case 12:
            if (titleImage == null)
              titleImage = Image.createImage("/title.png");
            if (courtImage == null)
              courtImage = Image.createImage("/field.png");
            if (controlImage == null)
              controlImage = Image.createImage("/control.png");
            if (backgroundImage == null)
              backgroundImage = Image.createImage("/gamebk.png");
            if (loadID == 12)
            {
              fontImage = null;
              System.gc();
              fontImage = Image.createImage("/charred.png");
            }
            break;

          case 20:
            if (logoImage == null)
              logoImage = Image.createImage("/logo.png");
            break;

          default:
            break;
      }
    }
    catch (Exception _ex)
    {
    }
  }

  /**
   * Starts at the logo state (20). Builds both players and the ball with their shadows, cuts the
   * referee, power-up, dust and corner icon from /global.png, creates the screen buffer, and draws
   * the logo once into it. An exception leaves the rest of the setup undone.
   */
  public VolleyGameCanvas()
  {
    gameState = 20;
    try
    {
      fontImage = Image.createImage("/charred.png");
      tempImage = Image.createImage("/crab.png");
      playerLeft = new Player(tempImage, playerWidth, playerHeight, 0, 8, 0 + playerWidth, restingY,
        0, leftBound, groundY, restingY, 384);
      // The CPU gets its sprite later in nextLevel, which picks it by round.
      playerRight = new Player(null, playerWidth, playerHeight, 0, 8, fieldRight - playerWidth, opponentRestY,
              netRightX, fieldRight, opponentGroundY, opponentRestY, 384);
      tempImage = null;
      tempImage = Image.createImage("/shw.png");
      playerLeft.setShadow(tempImage, 16, 7, 4, -8, -1);
      playerRight.setShadow(tempImage, 16, 7, 4, -8, -1);
      tempImage = null;
      tempImage = Image.createImage("/ball.png");
      // The ball is limited to ballMinX..ballMaxX and starts above the player at x 27.
      ball = new Player(tempImage, ballWidth, ballHeight, 0, 2, 0 + playerWidth, 73 - ballHeight * 2,
        ballMinX, ballMaxX, ballGroundY, ballRestY, 128);
      tempImage = null;
      tempImage = Image.createImage("/bw.png");
      ball.setShadow(tempImage, 16, 8, 3, -8, 0);
      tempImage = null;
      System.gc();
      tempImage = Image.createImage("/global.png");
      referee = new Sprite();
      initAnimation(referee, tempImage, 5);
      referee.posX = 106;
      referee.posY = 73;
      powerUp = new Sprite();
      initAnimation(powerUp, tempImage, 6);
      dustCloud = new Sprite();
      initAnimation(dustCloud, tempImage, 7);
      // Corner icon: a 7 by 5 copy of the /global.png region given by layoutTable row 11.
      cornerIcon = DirectUtils.createImage(layoutTable[11][2], layoutTable[11][3], 0);
      cornerIcon.getGraphics().drawImage(tempImage, -layoutTable[11][0], -layoutTable[11][1], Graphics.TOP | Graphics.LEFT);
      tempImage = null;
      System.gc();
      random = new Random();
      // All screens draw through offGraphics into this 128 by 128 buffer; directGraphics adds the
      // triangle drawing used by the main menu.
      screenBuffer = Image.createImage(128, 128);
      offGraphics = screenBuffer.getGraphics();
      directGraphics =  DirectUtils.getDirectGraphics(offGraphics);
      swapImages((short) 20, (short) 0);
      clearScreen();
      offGraphics.drawImage(logoImage, 64, 64, Graphics.HCENTER |
        Graphics.VCENTER);
      soundOn = true;
      sound = new Sound(0, 1L);
    }
    catch (Exception _ex)
    {
    }
  }

  /**
   * Prerenders text into images by code (1 HUD, 2 point score, 4 pause panel, 16 taunts, 32
   * special timer label) so paint only copies images; the bit codes match those of releaseImages.
   */
  public void renderLabel(int type)
  {
    switch (type)
    {
      // HUD line with player score, level and CPU score; it must be rebuilt whenever a score or
      // the round changes.
      case 1:
      {
        hudImage = null;
        hudImage = DirectUtils.createImage(128, 10, 0);
        Graphics g = hudImage.getGraphics();
        drawText(g, "PL:" + playerLeft.score, 2, 0, Graphics.TOP |
                 Graphics.LEFT);
        drawText(g, "LV:" + (round + 1), 48, 0, Graphics.TOP | Graphics.LEFT);
        drawText(g, "CPU:" + playerRight.score, 92, 0,
                 Graphics.TOP | Graphics.LEFT);
        break;
      }
      // Score between points from /char2.png digits: player score at the left, separator centred,
      // CPU score at the right. The separator goes at (60 - 13) / 2 = 23.
      case 2:
      {
        menuImage = null;
        menuImage = DirectUtils.createImage(60, 28, 0);
        Graphics g1 =  menuImage.getGraphics();
        try
        {
          tempImage = Image.createImage("/char2.png");
        }
        catch (Exception _ex)
        {
        }
        // Scores above 5 have no digit piece, so the player's score is held at 5.
        if (playerLeft.score > 5)
          playerLeft.score = 5;
        g1.setClip(0, 0, frameWidths[playerLeft.score], 28);
        g1.drawImage(tempImage, -frameOffsets[playerLeft.score], 0, Graphics.TOP |
                     Graphics.LEFT);
        tempX = (60 - frameWidths[7]) / 2;
        g1.setClip(tempX, 0, frameWidths[7], 28);
        g1.drawImage(tempImage, tempX - frameOffsets[7], 0, Graphics.TOP |
                     Graphics.LEFT);
        tempX = 60 - frameWidths[playerRight.score];
        g1.setClip(tempX, 0, frameWidths[playerRight.score],
                   28);
        g1.drawImage(tempImage, tempX - frameOffsets[playerRight.score], 0, Graphics.TOP |
                     Graphics.LEFT);
        tempImage = null;
        break;
      }
      case 4:
      {
        // The panel is drawn only on entry to the pause menu; toggling sound while paused rebuilds
        // only the sound-state image below.
        if (gameState != 21)
        {
          menuImage = null;
          System.gc();
          menuImage = DirectUtils.createImage(90, 90, 0);
          Graphics g1 = menuImage.getGraphics();
          this.polyX[2] = 90;
          this.polyX[1] = 90;
          this.polyY[2] = 90;
          this.polyY[3] = 90;
          DirectUtils.getDirectGraphics(g1).fillPolygon(this.polyX, 0, this.polyY, 0,
                   4, 1157627903);
          this.polyX[2] = 128;
          this.polyX[1] = 128;
          this.polyY[2] = 128;
          this.polyY[3] = 128;
          for (int i = 0; i < pauseMenuItems.length; ++i) {
             if (i != 2) {
               drawText(g1, pauseMenuItems[i], 45, 5 + i * 17,
                        Graphics.TOP | Graphics.HCENTER);
             } else {
               // The label ends in "O" and the toggle image drawn at x 87 completes it with "n" or
               // "ff".
               drawText(g1, "Sound: O", 13, 5 + i * 17,
                        Graphics.TOP | Graphics.LEFT);
             }
          }
        }
        soundToggleImage = null;
        soundToggleImage = DirectUtils.createImage(16, 17, 0);
        Graphics g2 = soundToggleImage.getGraphics();
        if (soundOn) {
          drawText(g2, "n", 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
          drawText(g2, "ff", 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        break;
      }
      case 16:
      {
        menuImage = null;
        menuImage = DirectUtils.createImage(128, 40, 0);
        Graphics g2 = menuImage.getGraphics();
        drawText(g2, introLines[3 * spriteIndex], 64, 0, Graphics.TOP | Graphics.HCENTER);
        drawText(g2, introLines[3 * spriteIndex + 1], 64, 15, Graphics.TOP | Graphics.HCENTER);
        drawText(g2, introLines[3 * spriteIndex + 2], 64, 30, Graphics.TOP | Graphics.HCENTER);
        break;
      }
      // Label before the special's seconds: "Time:" for timed specials, "Danger:" while the bomb
      // ticks, and "Danger!!" once the countdown is 0 or less.
      case 32:
      {
        timerLabelImage = null;
        timerLabelImage = DirectUtils.createImage(80, 10, 0);
        Graphics g3 = timerLabelImage.getGraphics();
        if (specialCountdown > 0) {
          if (specialType != 3) {
            drawText(g3, "Time:", 0, 0, Graphics.TOP | Graphics.LEFT);
          } else {
            drawText(g3, "Danger:", 0, 0, Graphics.TOP | Graphics.LEFT);
          }
        } else {
          drawText(g3, "Danger!!", 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        break;
      }
      default:
        break;
    }
    System.gc();
  }

  /**
   * Drops a prerendered image by the same bit codes as renderLabel, or 0x40 for both HUD and menu
   * image, then collects garbage.
   */
  public void releaseImages(int type)
  {
    switch (type)
    {
      case 0x1:
        hudImage = null;
        break;

      case 0x2:
      case 0x4:
      case 0x10:
        menuImage = null;
        soundToggleImage = null;
        break;

      case 0x20:
        timerLabelImage = null;
        break;

      case 0x40:
        hudImage = null;
        menuImage = null;
        break;

      default:
        break;
    }
    System.gc();
  }

  /**
   * Prepares a new game: restores the movement limits that the title demo widens, clears all level
   * scores and starts at round 0 with the first opponent.
   */
  public void resetGame()
  {
    playerLeft.minX = 0;
    playerLeft.maxX = leftBound << 8;
    ball.minX = ballMinX << 8;
    for (int num = 0; num < 18; num++)
      roundScores[num] = 0;

    round = 0;
    spriteIndex = 0;
  }

  /**
   * Starts a level; with won true it first stores the finished level's scores and moves to the
   * next round, and with false it replays the current round.
   */
  public void nextLevel(boolean won)
  {
    System.gc();
    if (won)
    {
      roundScores[2 * round] = playerLeft.score;
      roundScores[2 * round + 1] = playerRight.score;
      round++;
    }
    if (round > 0)
      showStartHint = false;
    random.nextInt();
    // A new opponent appears on every even round: round 2k loads /sprite k, so odd rounds keep the
    // previous opponent. An image error is only printed.
    if (round % 2 == 0)
    {
      try
      {
        spriteIndex = (short)(round / 2);
        String filename = "/sprite" + String.valueOf(spriteIndex);
        tempImage = Image.createImage(filename + ".png");
        playerRight.sprite = null;
        playerRight.sprite = new Sprite(tempImage, spriteSizes[round], spriteSizes[round +
                                        1], 0, 8);
        tempImage = null;
        System.gc();
      }
      catch (Exception e)
      {
        System.out.println("Exception in NextLevel(boolean RestartCurrentLevel): " +
                           e);
      }
    }
    leftTurn = true;
    playerLeft.score = 0;
    playerRight.score = 0;
    renderLabel(1);
    // After the scores and HUD reset, the audience is reseated and the first rally of the level is
    // set up.
    if (round == 8)
      winScore = 5;
    else
      winScore = 3;
    loadAudience();
    resetRally();
  }

  /**
   * Gives the three spectators three different looks from layoutTable rows 0 to 4 and three
   * different seats out of five.
   */
  public void loadAudience()
  {
    boolean handled[] =
      {
        false, false, false, false, false
    };
    int newIndex = 0;
    int order[] =
      new int[3];
    try
    {
      tempImage = Image.createImage("/audience.png");
      for (int i = 0; i < 3; i++)
      {
        audience[i] = null;
        // First look is 0 or 1 and second 1 to 3, bumped by one on a clash; the third becomes 3 or
        // 4 so it differs from both. For example 1, 1 becomes 1, 2, then 3.
        order[i] = Math.abs(random.nextInt()) % (i + 2) + i;
        if (i > 0)
        {
          if (order[i] == order[i - 1])
            order[i]++;
          if (i == 2)
          {
            if (order[i] < 3 && order[i - 1] != 3)
              order[i] = 3;
            else
              order[i] = 4;
          }
        }
        audience[i] = new Sprite();
        initAnimation(audience[i], tempImage, order[i]);
        // From a random seat the loop steps down, wrapping from 0 to 4, to the first free seat;
        // two of five seats are always still free.
        newIndex = Math.abs(random.nextInt()) % 5;
        // step back to the next free seat
        while (handled[newIndex])
          if (--newIndex < 0)
            newIndex = 4;

        handled[newIndex] = true;
        audience[i].posX = audiencePositions[newIndex * 2];
        audience[i].posY = audiencePositions[newIndex * 2 + 1];
      }
    }
    catch (Exception e)
    {
      System.out.println(e);
    }
    handled = null;
    tempImage = null;
    System.gc();
  }

  /**
   * Sets up the next serve: both players back on the ground at 112 minus or plus 54 pixels, the
   * ball floating above the serving side, touch counts and keys cleared, any special ended and the
   * serve message loaded.
   */
  public void resetRally()
  {
    secretCounter = 0;
    playerLeft.posX = (112 - 2 * playerWidth << 8);
    playerLeft.posY = restingY << 8;
    playerLeft.onGround = true;
    playerLeft.velX = 0;
    playerLeft.velY = 0;
    playerLeft.touchCount = 0;
    playerRight.posX = (112 + 2 * playerWidth << 8);
    playerRight.posY = opponentRestY << 8;
    playerRight.onGround = true;
    playerRight.velX = 0;
    playerRight.velY = 0;
    playerRight.touchCount = 0;
    // The ball goes 5 pixels (1280) ahead of the server; the rally step lets the player move only
    // while leftTurn is false after this call.
    if (leftTurn)
      ball.posX = playerLeft.posX + 1280;
    else
    {
      ball.posX = playerRight.posX - 1280;
      if (round == 8)
        finalRallyFlag = true;
    }
    // 16128 is 63 pixels, the middle of the range the serve bobbing keeps the ball in.
    ball.posY = 16128;
    ball.velX = 0;
    ball.velY = 0;
    ball.onGround = false;
    // Flipping leftTurn alternates the serve; nextLevel sets it to true first, so the player
    // serves the first point of each level.
    leftTurn = !leftTurn;
    pointOver = false;
    trailActive = false;
    clearKeys();
    // Countdown and frameCounter start at 3 so the CPU serve shows "3" at once.
    countdown = 3;
    frameCounter = 3;
    playerLeft.hitCooldown = playerRight.hitCooldown = 0;
    resetBall();
    loadMessage(1);
    random.nextInt();
  }

  void clearKeys()
  {
    releasedKeys = pressedKeys = heldKeys = 0;
  }

  /**
   * Ends any special: the transform special gives the player back its normal sprite, any other
   * type restores the normal ball size, ground level, sprite and hit boosts. If the ball image
   * fails to load, specialActive stays true.
   */
  public void resetBall()
  {
    specialVisible = false;
    ballNormal = true;
    ballExploding = false;
    specialCountdown = 0;
    if (specialActive)
    {
      if (specialType == 2)
      {
        recreatePlayer(hitSide);
      }
      else
      {
        try
        {
          ballWidth = 17;
          ballHeight = 17;
          ball.groundY = ballRestY << 8;
          ball.maxX = ballMaxX << 8;

          ball.sprite = null;

          ball.sprite = new Sprite(Image.createImage("/ball.png"),
                                   ballWidth, ballHeight, 0, 2);
          verticalBoost = 2;
          horizontalBoost = 2;
          System.gc();

          specialActive = false;
        }
        catch (java.lang.Exception ex)
        {
        }
      }
    }
  }

  /**
   * Switches to state, where stateArg is the state being left and picks which images swapImages
   * drops.
   */
  void setState(short stateArg, short state)
  {
    switch (state)
    {
        case 4:
            swapImages(state, stateArg);
            break;
        case 7:
            swapImages(state, stateArg);
            break;
        // Entering play: from the level card (4) nextLevel has already run in keyPressed; a
        // restart from the pause menu (21) drops the panel and replays the level; from the main
        // menu the level is set up after the versus images are loaded.
        case 8:
            if (stateArg == 4) {
                swapImages((short) 2, stateArg);
            } else if (stateArg == 21) {
                releaseImages(4);
                nextLevel(false);
                swapImages((short) 2, (short) 8);
            } else {
                swapImages((short) 2, stateArg);
                nextLevel(false);
            }
            subState = 0;
            introTimer = 0;
            break;
        // Pause menu: rows 0 to 4, no exit confirmation, and the panel drawn once here.
        case 21:
            menuMin = 0;
            menuMax = (short)(pauseMenuItems.length - 1);
            menuIndex = menuMin;
            pageOrScroll = 0;
            renderLabel(4);
            break;
        default:
            break;
    }
    gameState = state;
    frameCounter = 0;
  }

  /**
   * Moves on from the current screen when a key is pressed or a timed phase runs out: titles,
   * scores and the pause menu lead to the main menu, the logo to the title demo, and play to the
   * next step after a point.
   */
  void advanceState()
  {
    switch (gameState)
    {
        case 7:
        case 9:
        case 21:
            releaseImages(64);
            swapImages((short) 12, (short) 8);
            menuMin = 1;
            menuMax = 5;
            menuIndex = menuMin;
            subState = 0;
            gameState = 12;
            break;
        // After a point: 5 serves again, 6 shows the level card and 7 records the lost level and
        // shows the scores.
        case 8:
            {
                if (subState != 3 && subState != 4) {
                    if (subState == 5) {
                        resetRally();
                        subState = 1;
                        releaseImages(2);
                    } else if (subState == 6) {
                        setState((short) 8, (short) 4);
                        releaseImages(2);
                        playMusic((short) 5);
                    } else if (subState == 7) {
                        nextLevel(true);
                        releaseImages(2);
                        releaseImages(1);
                        setState((short) 8, (short) 7);
                    }
                    break;
                }
                // The outcome is decided only after the ball and both players have landed: a score
                // reaching winScore ends the level, otherwise the next point follows.
                if (ball.onGround && playerLeft.onGround && playerRight.onGround) {
                    phaseTimer = 0;
                    if (playerRight.score >= winScore) {
                        loadMessage(5);
                        subState = 7;
                        playMusic((short) 6);
                    } else if (playerLeft.score >= winScore) {
                        loadMessage(2);
                        subState = 6;
                        playMusic((short) 7);
                    } else {
                        subState = 5;
                        if (playerWonPoint) {
                            playMusic((short) 4);
                        } else {
                            playMusic((short) 3);
                        }
                    }
                    releaseImages(32);
                    renderLabel(2);
                    renderLabel(1);
                    break;
                }
                // skip ahead: drop the ball to the ground
                ball.posY = ball.groundY;
                ball.velY = 0;
                ball.velX = 0;
                ball.onGround = true;
                break;
            }
        // Logo to title demo: loads title images and starts the demo at its first step.
        case 20:
            swapImages((short) 9, (short) 20);
            subState = 0;
            gameState = 9;
            playMusic((short) 8);
            break;
        default:
            break;
    }
    frameCounter = 0;
  }

  /**
   * Turns the key bits from the key handlers into currentKey for this frame. The lowest new press
   * wins and moves to heldKeys; without new presses the lowest held key repeats.
   */
  void pollKeys()
  {
    short mask = 1;
    currentKey = 0;
    int i;
    if (pressedKeys != 0)
    {
      for (i = 0; i < 5; i++)
      {
        if ((pressedKeys & mask) != 0)
        {
          currentKey = mask;
          heldKeys |= mask;
          pressedKeys &= ~mask;
          break;
        }
        mask <<= 1;
      }
    }
    else if (heldKeys != 0)
    {
      for (i = 0; i < 5; i++)
      {
        if ((heldKeys & mask) != 0)
        {
          currentKey = mask;
          break;
        }
        mask <<= 1;
      }
    }
    // A release clears a key only once it has reached heldKeys. A press and release of key 4
    // within one frame leave pressed 4 and released 4; this call acts on 4 and then clears both
    // bits.
    if (releasedKeys != 0)
    {
      if (heldKeys != 0)
      {
        short releasedMask = (short) (heldKeys & releasedKeys);
        if (releasedMask != 0)
        {
          short keepMask = (short) ~releasedMask;
          releasedKeys &= keepMask;
          heldKeys &= keepMask;
        }
      }
      else if (pressedKeys == 0)
        releasedKeys = 0;
    }
  }

  /**
   * Runs one frame of the current screen: game logic and drawing into screenBuffer, then a copy to
   * the screen.
   */
  public void paint(Graphics g)
  {
    switch (gameState)
    {
        case 4:
            drawLevelCard();
            break;

        case 7:
            drawScores();
            break;

        case 8:
            switch (subState)
            {
                case 0:
                    // First intro frame: odd rounds skip the versus screen and go straight to the
                    // serve, even rounds start the intro tune.
                    if (introTimer == 0) {
                        // odd levels skip the versus screen
                        if ((round & 1) == 1) {
                            subState++;
                            countdown = 3;
                            frameCounter = 3;
                            swapImages((short) 8, (short) 2);
                            break;
                        }
                        introTimer++;
                        playMusic((short) 9);
                    } else {
                        introTimer++;
                        // Intro timing: frames 1 to 10 slide the two halves together (transitionX
                        // 36 to 0), 11 to 20 drop the "VS" image from y -35 to 1 with a small
                        // shake, and 21 to 36 slide the taunt text in from 120 pixels to 0.
                        if (introTimer <= 10) {
                            transitionX = 40 - introTimer * 4;
                            transitionY = -43;
                            slideOffset = 128;
                        } else if (introTimer <= 15) {
                            transitionX = (introTimer - 10) * 2;
                            transitionY = 1 - (20 - introTimer) * 4;
                        } else if (introTimer <= 20) {
                            transitionX = (20 - introTimer) * 2;
                            transitionY = 1 - (20 - introTimer) * 4;
                        } else if (introTimer <= 36) {
                            transitionX = 0;
                            transitionY = 4;
                            slideOffset = (36 - introTimer) * 8;
                        }
                        drawTiledBackground(true);
                        offGraphics.drawImage(vsScrabImage, 0 - transitionX, 0, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawImage(vsNumberImage, 64 + transitionX, 0, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawImage(menuImage, 64 + slideOffset, 60, Graphics.TOP |
                                Graphics.HCENTER);
                        offGraphics.drawImage(vsImage, 64, transitionY, Graphics.TOP |
                                Graphics.HCENTER);
                    }
                    drawBlinkIcon(1, true);
                    break;

                case 1:
                    pollKeys();
                    // Player serve: keys 2 and 4 walk 4.5 pixels (1152) per frame, stopping 8
                    // pixels short of the net side limit.
                    if (!leftTurn) {
                        if (currentKey == 2) {
                            playerLeft.posX -= 1152;
                            playerLeft.velX = -1152;
                            if (playerLeft.posX < playerLeft.minX) {
                                playerLeft.posX = playerLeft.minX;
                            }
                        } else if (currentKey == 4) {
                            playerLeft.posX += 1152;
                            playerLeft.velX = 1152;
                            if (playerLeft.posX > playerLeft.maxX - 2048) {
                                playerLeft.posX = playerLeft.maxX - 2048;
                            }
                        } else {
                            // Key 8 (3 or 5) serves by jumping toward the net; the ball moves with
                            // the player until the rally starts.
                            if (currentKey == 8) {
                                playerLeft.velY = -3072;
                                if (currentKey == 8) {
                                    playerLeft.velX = 1440;
                                } else {
                                    playerLeft.velX = 0;
                                }
                                playerLeft.update(2);
                                updateCamera();
                                drawScene();
                                subState++;
                                clearKeys();
                                break;
                            }
                            playerLeft.velX = 0;
                        }
                        // Until the serve the ball stays 16 pixels in front of the player.
                        ball.posX = playerLeft.posX + 4096;
                        updateCamera();
                        drawScene();
                        tempX = 64 - barWidths[0] / 2;
                        tempY = 44;
                        offGraphics.setClip(tempX, tempY, barWidths[0], 23);
                        offGraphics.drawImage(messageImage, tempX, tempY, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.setClip(0, 0, 128, 128);
                        // The start hint shows only on the first level and blinks in 8-frame
                        // steps.
                        if (showStartHint && (frameCounter & 8) == 0) {
                            drawText(offGraphics, "Press 5 to start", 64, 118, Graphics.TOP |
                                    Graphics.HCENTER);
                            offGraphics.setClip(0, 0, 128, 128);
                        }
                    } else {
                        // CPU serve: the countdown runs, then at -1 the rally starts and the AI
                        // takes over.
                        random.nextInt();
                        updateCamera();
                        drawScene();
                        if (countdown == -1) {
                            subState++;
                            clearKeys();
                            break;
                        }
                        if (countdown > 0) {
                            tempX = 64 - barWidths[0] / 2;
                            tempY = 44;
                            offGraphics.setClip(tempX, tempY, barWidths[0], 23);
                            offGraphics.drawImage(messageImage, tempX, tempY, Graphics.TOP |
                                    Graphics.LEFT);
                            // Countdown digits blink: shown on frames 4 to 15 of each 16.
                            if ((frameCounter & 15) > 3) {
                                tempIndex = 5 - countdown;
                                tempX = 64 - barWidths[tempIndex] / 2;
                                tempY = 80;
                                offGraphics.setClip(tempX, tempY, barWidths[tempIndex], 23);
                                offGraphics.drawImage(messageImage, tempX - pieceOffsets[tempIndex], tempY, Graphics.TOP |
                                        Graphics.LEFT);
                            }
                        } else {
                            tempX = 64 - barWidths[1] / 2;
                            tempY = 44;
                            offGraphics.setClip(tempX, tempY, barWidths[1], 23);
                            offGraphics.drawImage(messageImage, tempX - pieceOffsets[1], tempY, Graphics.TOP |
                                    Graphics.LEFT);
                        }
                        offGraphics.setClip(0, 0, 128, 128);
                        if ((frameCounter & 15) == 15) {
                            countdown--;
                        }
                    }
                    // bob the ball before the serve
                    if ((frameCounter & 2) == 0) {
                        ball.posY -= 256;
                    } else {
                        ball.posY += 256;
                    }
                    // Bobbing keeps the ball between 62 and 64 pixels; any other value snaps it
                    // back to 63.
                    if (ball.posY > 16384 || ball.posY < 15872) {
                        ball.posY = 16128;
                    }
                    break;

                case 2:
                    // While the explosion of a special plays, the rally is frozen and only drawn.
                    if (specialTransition) {
                        updateCamera();
                        drawScene();
                        break;
                    }
                    pollKeys();
                    if (blockTimers[0] > 0) {
                        blockTimers[0]--;
                    }
                    if (blockTimers[1] > 0) {
                        blockTimers[1]--;
                    }
                    if (playerLeft.onGround) {
                        // Jumping needs the ground and an expired block timer; keys 8 and 16 jump
                        // and move right or left together.
                        if ((currentKey == 1 || currentKey == 8 || currentKey == 16) && blockTimers[0] <= 0) {
                            playerLeft.velY = -3072;
                        } else {
                            playerLeft.velY = 0;
                        }
                        if (currentKey == 2 || currentKey == 16) {
                            playerLeft.velX = -1440;
                        } else if (currentKey == 4 || currentKey == 8) {
                            playerLeft.velX = 1440;
                        } else {
                            playerLeft.velX = 0;
                        }
                    }
                    if (playerRight.onGround) {
                        playerRight.velY = 0;
                    }
                    // The AI chooses its speeds before the physics step, and prevBall keeps the
                    // ball's previous position for tryHitBall's hit angle.
                    moveOpponentAi();
                    prevBallX = ball.posX;
                    prevBallY = ball.posY;
                    ball.update(0);
                    playerLeft.update(2);
                    playerRight.update(2);
                    // A hit or a wall or net bounce also bounces the players.
                    if (handleCollisions()) {
                        playerLeft.bounce(2);
                        playerRight.bounce(2);
                    }
                    ball.bounce(2);
                    updateCamera();
                    drawScene();
                    // four touches on one side lose the point
                    if (!pointOver && !ball.onGround) {
                        if (playerLeft.touchCount >= 4) {
                            pointOver = true;
                            playerRight.score++;
                            playerWonPoint = false;
                        } else if (playerRight.touchCount >= 4) {
                            pointOver = true;
                            playerLeft.score++;
                            playerWonPoint = true;
                        }
                    }
                    if (pointOver) {
                        playerLeft.velX = 0;
                        playMusic((short) 2);
                        subState = 4;
                        loadMessage(4);
                        // A fourth touch ends the point and turns a transformed player back.
                        if (specialActive && specialType == 2) {
                            recreatePlayer(hitSide);
                        }
                        frameCounter = 0;
                        break;
                    }
                    // The ball has landed: x 28672 is the net at 112 pixels, so a landing on the
                    // left scores for the CPU.
                    if (ball.onGround) {
                        if (ball.posX <= 28672) {
                            playerRight.score++;
                            playerWonPoint = false;
                        } else {
                            playerLeft.score++;
                            playerWonPoint = true;
                        }
                        playerLeft.velX = 0;
                        playMusic((short) 0);
                        subState = 3;
                        loadMessage(3);
                        if (specialActive && specialType == 2) {
                            recreatePlayer(hitSide);
                        }
                        frameCounter = 0;
                    }
                    break;

                case 3:
                case 4:
                    drawScene();
                    // During the bomb blast updateSpecialBall draws the blast, so this step does
                    // nothing more.
                    if (ballExploding)
                        break;
                    offGraphics.drawImage(messageImage, 64, 64, Graphics.HCENTER |
                            Graphics.VCENTER);
                    playerLeft.update(2);
                    playerRight.velX = 0;
                    playerRight.update(2);
                    if (ballNormal) {
                        // After the point the ball keeps bouncing but loses a sixth of its
                        // sideways speed each frame.
                        ball.velX = 5 * ball.velX / 6;
                        ball.update(3);
                        if (bounceOffNet() || bounceWall()) {
                            playerLeft.bounce(2);
                            playerRight.bounce(2);
                        }
                        ball.bounce(2);
                    }
                    // The message stays for phaseLimits[1], 50 frames, then advanceState decides
                    // the next step.
                    if (frameCounter > phaseLimits[1]) {
                        advanceState();
                    }
                    break;

                case 5:
                case 6:
                case 7:
                    // Camera show before the next point: pan to the CPU at 3 pixels a frame, hold
                    // for phaseLimits[3], pan back to the player, then wait phaseLimits[4].
                    switch (phaseTimer) {
                        case 0:
                            // tempX is the world x at the centre of the screen and tempIndex the
                            // CPU's x; within 2 pixels the pan ends.
                            tempX = cameraX + 64;
                            tempIndex = playerRight.posX >> 8;
                            if (tempX < tempIndex - 2) {
                                if ((cameraX += 3) > 96) {
                                    cameraX = 96;
                                    phaseTimer++;
                                    frameCounter = 0;
                                }
                            } else if (tempX > tempIndex + 2) {
                                cameraX -= 3;
                            } else {
                                phaseTimer++;
                                frameCounter = 0;
                            }
                            break;
                        case 1:
                            if (frameCounter > phaseLimits[3]) {
                                phaseTimer++;
                                frameCounter = 0;
                            }
                            break;
                        case 2:
                            // The pan back stops at the player or, once the camera has passed 0,
                            // at the left edge.
                            tempX = cameraX + 64;
                            tempIndex = playerLeft.posX >> 8;
                            if (tempX > tempIndex + 2) {
                                if ((cameraX -= 3) < 0) {
                                    cameraX = 0;
                                } else {
                                    break;
                                }
                            }
                            phaseTimer++;
                            frameCounter = 0;
                            break;
                        default:
                            break;
                    }
                    drawScene();
                    drawMessageBubble();
                    if (phaseTimer == 3 && frameCounter > phaseLimits[4]) {
                        advanceState();
                    }
                    break;

                default:
                    break;
            }
            break;

        case 9:
            drawCourtIntro();
            drawBlinkIcon(0, true);
            break;

        case 12:
            // Main menu chooser: the selected item is drawn between arrows, shown only when there
            // is an item above or below.
            switch (menuMode) {
                case 0:
                    drawCourtIntro();
                    if (menuIndex == 2) {
                        if (soundOn) {
                            drawText(offGraphics, mainMenuItems[menuIndex] + ": " + "On", 72, 74, Graphics.TOP |
                                    Graphics.HCENTER);
                        } else {
                            drawText(offGraphics, mainMenuItems[menuIndex] + ": " + "Off", 72, 74, Graphics.TOP |
                                    Graphics.HCENTER);
                        }
                    } else {
                        if (menuIndex > 3) {
                            tempX += 5;
                        }
                        drawText(offGraphics, mainMenuItems[menuIndex], 72, 74, Graphics.TOP |
                                Graphics.HCENTER);
                    }
                    offGraphics.setClip(0, 0, 128, 128);
                    if (menuIndex > 1) {
                        directGraphics.fillTriangle(69, 68, 75, 68, 72, 65, -65536);
                    }
                    if (menuIndex < 5) {
                        directGraphics.fillTriangle(69, 88, 75, 88, 72, 91, -65536);
                    }
                    drawBlinkIcon(1, false);
                    break;

                // Help: page 0 shows the controls picture and the goal, page 1 the four power-up
                // icons with their effects.
                case 1:
                    drawTiledBackground(true);
                    offGraphics.setColor(16740096);
                    if (pageOrScroll == 0) {
                        offGraphics.drawImage(controlImage, 24, 9, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawString("The goal is to hit", 24, 72, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawString("the ball into your", 24, 86, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawString("opponent's field.", 24, 100, Graphics.TOP |
                                Graphics.LEFT);
                    } else {
                        offGraphics.drawString("SPECIALS", 64, 4, Graphics.TOP |
                                Graphics.HCENTER);
                        offGraphics.drawString("> Ball changes into", 24, 20, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawString("a bomb.", 24, 30, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawString("> Transforms the", 24, 45, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawString("player who takes it.", 24, 55, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawString("> Speeds up the", 24, 70, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawString("ball.", 24, 80, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawString("> Random specials", 24, 95, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawString("from the prev. three.", 24, 105, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawString("All last 15 seconds.", 64, 118, Graphics.TOP |
                                Graphics.HCENTER);
                        offGraphics.drawImage(powerUp.frames[2], 5, 18, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawImage(powerUp.frames[1], 5, 43, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawImage(powerUp.frames[0], 5, 68, Graphics.TOP |
                                Graphics.LEFT);
                        offGraphics.drawImage(powerUp.frames[3], 5, 93, Graphics.TOP |
                                Graphics.LEFT);
                    }
                    offGraphics.setClip(0, 0, 128, 128);
                    drawBlinkIcon(0, true);
                    break;

                // Credits: the text scrolls one pixel per frame and wraps when it has all passed.
                case 2:
                {
                    cameraY = 0;
                    int fontSize = menuFont.getHeight();
                    if (pageOrScroll % 1 == 0) {
                        drawTiledBackground(false);
                        offGraphics.setColor(16740096);
                        // First row = scroll / line height, and tempY starts at minus the
                        // remainder so the text moves smoothly. With a 12-pixel font the line is
                        // 16, so scroll 40 starts at row 2 with y -8.
                        rowIndex = pageOrScroll / (fontSize + 4);
                        for (tempY = -pageOrScroll % (fontSize + 4); rowIndex < pageOrScroll / (fontSize + 4) +
                                 128 / (fontSize + 4) + 2; tempY += fontSize + 4) {
                            offGraphics.drawString(creditsLines[rowIndex % creditsLines.length], 64, tempY, Graphics.TOP |
                                    Graphics.HCENTER);
                            rowIndex++;
                        }
                    }
                    pageOrScroll++;
                    if (pageOrScroll >= creditsLines.length * (fontSize + 4)) {
                        pageOrScroll = 0;
                    }
                    drawBlinkIcon(0, false);
                    break;
                }

                default:
                    break;
            }
            break;

        case 20:
            if (frameCounter > phaseLimits[0])
                advanceState();
            break;

        case 21:
            drawCourt();
            offGraphics.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawBlinkIcon(1, false);
            offGraphics.drawImage(menuImage, 64, 19, Graphics.TOP | Graphics.HCENTER);
            offGraphics.drawImage(soundToggleImage, 87, 58, Graphics.TOP | Graphics.LEFT);
            drawText(offGraphics, ">", arrowX[menuIndex], 24 + menuIndex * 17, Graphics.TOP | Graphics.LEFT);
            // The exit confirmation box covers the bottom of the pause screen.
            if (pageOrScroll > 0) {
                offGraphics.setClip(0, 0, 128, 128);
                offGraphics.setColor(16777215);
                offGraphics.fillRect(0, 103, 127, 24);
                offGraphics.setColor(255);
                offGraphics.drawRect(0, 103, 127, 24);
                offGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                offGraphics.drawString("Are you sure to quit?", 64, 105, Graphics.TOP | Graphics.HCENTER);
                offGraphics.drawString("Yes", 2, 115, Graphics.TOP | Graphics.LEFT);
                offGraphics.drawString("No", 126, 115, Graphics.TOP | Graphics.RIGHT);
            }
            break;

        default:
            break;
    }
    // Copies the finished frame to the display; frameCounter then advances for the next frame.
    g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    frameCounter++;
    System.gc();
  }

  /**
   * Handles keys by gameState: play keys set bits for pollKeys, menus move or choose, and other
   * screens move on through advanceState.
   */
  public void keyPressed(int keyCode)
  {
    if (gameState == 8)
    {
      if (subState == 0)
      {
        // Once the intro has run its 36 frames, a key drops its images, loads the court and starts
        // the serve; an earlier key jumps to frame 35.
        if (introTimer > 36)
        {
          vsScrabImage = null;
          vsNumberImage = null;
          vsImage = null;
          System.gc();
          if (courtImage == null)
            try
            {
              courtImage = Image.createImage("/field.png");
              courtGraphics = courtImage.getGraphics();
            }
            catch (Exception _ex) {}
          subState++;
          swapImages((short) 8, (short) 2);
        }
        else
        {
          // From 35 the next frame is 36, the final intro frame.
          introTimer = 35;
        }
      }
      else if (subState != 2 && subState != 1)
      {
        advanceState();
      }
      else if (keyCode != -7 && keyCode != -6)
      {
        switch (keyCode)
        {
          case -4:
          case KEY_NUM6:
            pressedKeys |= 4;
            break;
          case -3:
          case KEY_NUM4:
            pressedKeys |= 2;
            break;
          case -1:
          case KEY_NUM2:
            pressedKeys |= 1;
            break;
          case KEY_STAR: // pressed five times wins the level
            secretCounter++;
            if (secretCounter > 4)
            {
              secretCounter = 0;
              playerLeft.score = winScore;
              renderLabel(1);
            }
            break;
          case KEY_NUM1:
            pressedKeys |= 0x10;
            break;
          case KEY_NUM3:
            pressedKeys |= 8;
            break;
          // Key 5 serves only while waiting to serve; in the rally it does nothing.
          case KEY_NUM5:
            if (subState == 1)
              pressedKeys |= 8;
            break;
          default:
            break;
        }
      }
      else
      {
        setState((short) 8, (short) 21);
      }
    }
    else if (gameState == 12)
    {
      if (menuMode > 0)
      {
        if (keyCode == -7 || keyCode == -6 || keyCode == KEY_NUM5)
        {
          // On help page 0 the select key opens page 1; any other select leaves help or credits,
          // and other keys flip the help page.
          if (menuMode == 1 && pageOrScroll == 0)
          {
            pageOrScroll = 1;
          }
          else
          {
            menuMode = 0;
            subState = 0;
          }
        }
        else if (menuMode == 1)
        {
          pageOrScroll = (short)(1 - pageOrScroll);
        }
      }
      else if (keyCode == -7 || keyCode == -6 || keyCode == KEY_NUM5)
      {
        // A new game resets levels and scores, and setState then runs nextLevel(false) for round
        // 0.
        switch (menuIndex)
        {
          case 1:   // START
            resetGame();
            setState((short) 12, (short) 8);
            break;

          case 2:   // SOUND
            soundOn = !soundOn;
            playMusic((short) 10);
            break;

          case 3:   // HELP
            menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            offGraphics.setFont(menuFont);
            menuMode = 1;
            pageOrScroll = 0;
            playMusic((short) 10);
            break;

          case 4:   // CREDITS
            menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            offGraphics.setFont(menuFont);
            pageOrScroll = 0;
            menuMode = 2;
            playMusic((short) 10);
            break;

          case 5:   // EXIT
            BrateRex.instance.destroyApp(true);
            return;

          default:
            break;
        }
      }
      else if (keyCode == -1 || keyCode == KEY_NUM2)
      {
        // Main-menu moves stop at the ends and play a click only if the selection changed.
        menuIndex--;
        if (menuIndex < menuMin)
          menuIndex = menuMin;
        else
          playMusic((short) 10);
      }
      else if (keyCode == -2 || keyCode == KEY_NUM8)
      {
        menuIndex++;
        if (menuIndex > menuMax)
          menuIndex = menuMax;
        else
          playMusic((short) 10);
      }
    }
    else if (gameState == 21) // pause menu
    {
      // A select in the pause menu first clears keys so no press carries into the game.
      if (keyCode == -7 || keyCode == -6 || keyCode == KEY_NUM5)
      {
        clearKeys();
        switch (menuIndex)
        {
          case 0:   // continue
            gameState = 8;
            // Resuming restarts the special's one-second tick so the paused time is not counted.
            specialStartTime = System.currentTimeMillis();
            break;
          case 1:   // restart
            resetBall();
            explosion = null;
            System.gc();
            setState((short) 21, (short) 8);
            break;
          case 2:   // sound
            soundOn = !soundOn;
            break;
          case 3:   // main menu
            resetBall();
            explosion = null;
            System.gc();
            advanceState();
            break;
          case 4:   // exit, asks for confirmation first
            if (pageOrScroll == 0)
            {
              pageOrScroll = 1;
            }
            else if (keyCode == -7)
            {
              pageOrScroll = 0;
            }
            else
            {
              BrateRex.instance.destroyApp(true);
            }
            return;
          default:
            break;
        }
        // After a sound toggle the sound state is redrawn; continue and main menu drop the pause
        // panel.
        if (menuIndex == 2)
          renderLabel(4);
        else if (menuIndex != 1)
          releaseImages(4);
      }
      else if (pageOrScroll > 0)
      {
        return;
      }
      else if (keyCode == -1 || keyCode == KEY_NUM2)
      {
        playMusic((short) 10);
        menuIndex--;
        // Pause-menu moves wrap around at both ends.
        if (menuIndex < menuMin)
          menuIndex = menuMax;
      }
      else if (keyCode == -2 || keyCode == KEY_NUM8)
      {
        playMusic((short) 10);
        menuIndex++;
        if (menuIndex > menuMax)
          menuIndex = menuMin;
      }
    }
    else if (gameState == 4)
    {
      // Any key on the level card starts the next level; after round 8 it shows the final scores.
      nextLevel(true);
      short nextState = 8;
      if (round >= 9)
      {
        nextState = 7;
      }
      setState((short) 4, nextState);
    }
    else
      advanceState();
  }

  /**
   * Only during the serve and the rally are releases recorded, with the same bits as keyPressed.
   */
  public void keyReleased(int keyCode)
  {
    if ((gameState == 8) && (subState == 1 ||
                                subState == 2))
    {
      switch (keyCode)
      {
        case -4:
        case KEY_NUM6:
          releasedKeys |= 4;
          break;

        case -3:
        case KEY_NUM4:
          releasedKeys |= 2;
          break;

        case -1:
        case KEY_NUM2:
          releasedKeys |= 1;
          break;

        case KEY_NUM1:
          releasedKeys |= 0x10;
          break;

        case KEY_NUM3:
          releasedKeys |= 8;
          break;

        default:
          break;
      }
    }
  }

  public void keyRepeated(int keycode)
  {
  }

  public void pointerDragged(int x, int y)
  {
  }

  public void pointerPressed(int x, int y)
  {
  }

  public void pointerReleased(int x, int y)
  {
  }

  /**
   * Checks one hit per frame: the player first, then the CPU, then the walls, then the net; it
   * returns true for any of them.
   */
  public boolean handleCollisions()
  {
    // The player is tested only when the ball is within (27 + 17) / 2 = 22 pixels of its right
    // limit.
    if (ball.posX <= playerLeft.maxX + ((playerWidth + ballWidth) / 2 << 8) && tryHitBall(playerLeft, 1))
    {
      // touching the bomb after it armed gives the point away
      if (specialActive && specialCountdown == -1)
      {
        loadMessage(3);
        playerRight.score++;
        playerWonPoint = false;
        specialCountdown--;
      }
      return true;
    }
    // A touch of the armed bomb gives the point to the other side, and moving specialCountdown to
    // -2 starts the blast in updateSpecialBall.
    if (ball.posX >= playerRight.minX - ((playerWidth + ballWidth) / 2 << 8) && tryHitBall(playerRight, 2))
    {
      if (specialActive && specialCountdown == -1)
      {
        loadMessage(3);
        playerLeft.score++;
        playerWonPoint = true;
        specialCountdown--;
      }
      return true;
    }

    if (bounceWall())
      return true;
    else if (bounceOffNet())
      return true;
    else
      return false;
  }

  /**
   * Keeps the ball between its side limits: the ball is placed 1 pixel inside the limit and sent
   * back.
   */
  public boolean bounceWall()
  {
    if (ball.posX <= ballMinX << 8)
    {
      ball.posX = ballMinX + 1 << 8;
    }
    else if (ball.posX >= ballMaxX << 8)
    {
      ball.posX = ballMaxX - 1 << 8;
    }
    else
      return false;
    // Reverse the speed and lose a third of it, e.g. 900 becomes -600. A result of 0 becomes 256
    // away from the wall so the ball keeps moving.
    ball.velX =  - (2 * ball.velX) / 3;
    if (ball.velX == 0)
      ball.velX = ball.posX == ballMaxX - 1 << 8 ? -256 : 256;
    return true;
  }

  /**
   * Checks the net at x 112 with top at y 73, using the ball's next-frame extent so fast balls
   * don't pass through.
   */
  public boolean bounceOffNet()
  {
    int ballLeft = (ball.posX >> 8) - ballWidth / 2;
    int ballRight = ballLeft + ballWidth;
    int ballCenterY = (ball.posY >> 8) + ballHeight / 2;
    // Adding the speed makes the test cover where the ball will be: a ball moving right 3 pixels a
    // frame has its right edge tested 3 pixels further.
    if (ball.velY > 0)
      ballCenterY += ball.velY >> 8;
    if (ball.velX > 0)
      ballRight += ball.velX >> 8;
    else
      ballLeft += ball.velX >> 8;
    // the net stands at x 112, its top at y 73
    if (ballRight >= 112 && ballLeft <= 112)
    {
      // A ball falling with its centre exactly on the top of the net goes back up at half its
      // speed.
      if (ballCenterY == 73 && ball.velY > 0)
      {
        ball.velY =  - ball.velY / 2;
        return true;
      }
      else if (ballCenterY > 73 && ((ball.posX >> 8 < 112 &&
        ball.velX > 0) || (ball.posX >> 8 > 112 &&
        ball.velX < 0)))
      {
        // A ball below the net top and moving toward the net is sent back and placed 17 pixels
        // from the net: at 95 pixels when going left, 129 when going right.
        ball.velX =  - ball.velX;
        ball.posX = 112 + ballWidth * (ball.velX <= 0 ? -1 : 1) << 8;
        return true;
      }
    }
    return false;
  }

  /**
   * Overlap test of a player's middle 18 pixels (a third of its width each side) against the 14 by
   * 14 power-up; on a hit hitSide becomes pnum - 1.
   */
  public boolean touchesPowerUp(Player player, int pnum)
  {
    int objLeft = (player.posX >> 8) - playerWidth / 3;
    int objRight = (player.posX >> 8) + playerWidth / 3;
    int objTop = player.posY >> 8;
    int objBottom = objTop + playerHeight;
    int powerUpLeft = powerUp.posX;
    int powerUpRight = powerUpLeft + 14;
    int powerUpTop = powerUp.posY;
    int powerUpBottom = powerUpTop + 14;
    if (powerUpLeft < objRight && objLeft < powerUpRight && powerUpTop < objBottom && objTop < powerUpBottom)
    {
      hitSide = (byte)(pnum - 1);
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Checks whether player touches the ball and, if so, sends the ball back from the hit point,
   * counts the touch and resets the other side's touches.
   */
  public boolean tryHitBall(Player player, int pnum)
  {
    // hitCooldown counts down on every call, hit or not. A positive value means this player
    // touched the ball within the last two checks.
    if (player.hitCooldown-- > 0 || ball.onGround || pointOver)
      return false;
    // a transformed player uses its own hit box for this check
    if (specialActive && specialType == 2 && (hitSide <= 1 && pnum == 1 || hitSide >= 2 && pnum == 2))
      if (hitSide % 2 == 0)
      {
        playerWidth = 41;
        playerHeight = 28;
      }
      else
      {
        playerWidth = 15;
        playerHeight = 28;
      }
    // Player box in 1/256 pixels: width playerWidth centred on posX, height playerHeight from
    // posY.
    int objLeft = player.posX - playerWidth * 128;
    int objRight = player.posX + playerWidth * 128;
    int objTop = player.posY;
    int objBottom = objTop + (playerHeight << 8);
    // For the player in normal form the box starts 16 pixels below the top of the sprite.
    if (pnum == 1 && playerHeight == 24)
      objTop += 16 << 8;
    // playerWidth and playerHeight are shared static values used by other code, so they go back to
    // 27 and 24 right after the box is built.
    playerWidth = 27;
    playerHeight = 24;
    int ballLeft = ball.posX - ballWidth * 128;
    int ballRight = ballLeft + ballWidth * 256;
    int ballTop = ball.posY;
    int ballBottom = ballTop + ballHeight * 256;
    if (ball.velY > 0)
      ballBottom += ball.velY;
    else
      ballTop += ball.velY;
    if (ballLeft < objRight && objLeft < ballRight && ballTop <
        objBottom && objTop < ballBottom)
    {
      // A hit low to the ground blocks that side's jump for 6 frames.
      if (player.posY > (restingY - 40 << 8))
        blockTimers[pnum - 1] = 6;
      // A ball that hits the top of the box makes a dust cloud at the box edge it crossed, or
      // under the ball.
      if (objTop > ballTop)
        if (!trailActive)
        {
          if (objRight < ballRight)
          {
            dustCloud.posX = objRight >> 8;
            dustCloud.posY = objTop >> 8;
          }
          else if (ballLeft < objLeft)
          {
            dustCloud.posX = objLeft >> 8;
            dustCloud.posY = objTop >> 8;
          }
          else
          {
            dustCloud.posX = ball.posX >> 8;
            dustCloud.posY = ballBottom >> 8;
          }
          dustCloud.posX -= 5;
          dustCloud.posY -= 5;
          dustCloud.frame = 0;
          trailActive = true;
        }
      // deltaX is how far from the player's centre the ball was before this frame; deltaY is its
      // position relative to the box top.
      int deltaX = prevBallX - player.posX;
      int deltaY = prevBallY - objTop;
      if (deltaY > 0)
        deltaY -= 256;
      // A third of the offset plus the player's speed: 10 pixels right of a still player give 2560
      // / 3 = 853, and any result is capped at 921.
      ball.velX = deltaX / 3 + player.velX;
      player.velX /= 2;
      int maxDelta = 921;
      if (Math.abs(ball.velX) > maxDelta)
        ball.velX = ball.velX <= 0 ? -maxDelta : maxDelta;
      // Vertical speed is always forced to magnitude 1536, the 5 / 10 share of 3072 that both
      // limits equal; a standing player gives -768, which becomes -1536.
      ball.velY = player.velY - 768;
      int fastVel = 5 * Math.abs(-3072) / 10;
      int carefulVel = 1536;
      if (Math.abs(ball.velY) > fastVel)
        ball.velY = ball.velY <= 0 ? -fastVel : fastVel;
      else if (Math.abs(ball.velY) < carefulVel)
        ball.velY = ball.velY >= 0 ? carefulVel : -carefulVel;
      // A ball hit from below the box top is sent downward instead of up.
      if (ball.velY * deltaY < 0)
        ball.velY =  - ball.velY;
      // Both boosts are 2 normally, which changes nothing. The speed special sets 3 and 5, giving
      // a vertical speed of 2304 and a horizontal cap of 921 * 5 / 2 = 2302.
      ball.velY = ball.velY * verticalBoost / 2;
      ball.velX = ball.velX * horizontalBoost / 2;
      // The ball is moved just outside the box on the side it is leaving so it is not hit again at
      // once.
      if (ball.velY <= 0)
        ball.posY = objTop - (ballHeight + 1 << 8);
      else
        ball.posY = objBottom + 256;
      // With the speed special, a vertical speed of 2304 sets the player's velY to 1; the normal
      // 1536 sets 2.
      if (Math.abs(ball.velY) <= carefulVel)
        player.velY = 2;
      else
        player.velY = 1;
      playMusic((short) 1);
      // A touch counts toward the four-touch rule and blocks this player for two more checks; the
      // other side's counts reset.
      player.touchCount++;
      player.hitCooldown = 2;
      if (player == playerLeft)
      {
        playerRight.hitCooldown = 0;
        playerRight.touchCount = 0;
      }
      else
      {
        playerLeft.hitCooldown = 0;
        playerLeft.touchCount = 0;
        finalRallyFlag = false;
      }
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Sets the CPU's speeds each rally frame: it waits or chases power-ups while the ball is away,
   * and otherwise moves toward where the ball will be and jumps when close.
   */
  public void moveOpponentAi()
  {
    aiDeltaX = 0;
    aiDeltaY = 0;
    // Positions and speeds in whole pixels; a CPU on the ground aims 4 pixels further right.
    ballPredictX = ball.posX >> 8;
    ballPredictY = ball.posY >> 8;
    predictVelX = ball.velX >> 8;
    predictVelY = ball.velY >> 8;
    // While the ball is still short of aiTable's reach limit and moving right, or left of the net
    // and moving left, the CPU does not chase it.
    if (playerRight.posY >= playerRight.groundY)
      ballPredictX += 4;
    boolean ballAway = (ballPredictX < aiTable[round][0] &&
                             predictVelX > 0 || ballPredictX <
                             112 && predictVelX < 0);
    if (ballAway)
    {
      // Rounds 0 to 3 slow to two thirds each frame; later rounds walk back to x 166 to 170 at
      // 2.25 pixels a frame.
      if (round < 4)
      {
        playerRight.velX *= 2;
        playerRight.velX /= 3;
      }
      else if (playerRight.posX > 43584)
        playerRight.velX = -576;
      else if (playerRight.posX < 42432)
        playerRight.velX = 576;
      else
        playerRight.velX = 0;
      // go after a falling power-up on its own side
      if (specialVisible && powerUp.posX > 112)
      {
        if (playerRight.posX >> 8 > powerUp.posX)
          playerRight.velX = -576;
        else if ((playerRight.posX >> 8) + playerWidth / 2 < powerUp.posX)
          playerRight.velX = 576;
        else
          playerRight.velX = 0;
      }
      return;
    }
    // Aim at the ball plus two thirds of a frame's travel, shifted by a random amount from the
    // round's spread. With spread 11 the shift is -15 to 5 pixels.
    aiDeltaX = ballPredictX + predictVelX * 2 / 3 - (playerRight.posX >> 8);
    aiDeltaY = ballPredictY + predictVelY * 2 / 3 -
      (playerRight.posY >> 8);
    aiDeltaX += random.nextInt() % aiTable[round][2] -
      aiTable[round][2] / 2;
    aiDeltaY += random.nextInt() % aiTable[round][2] -
      aiTable[round][2] / 2;
    // The new speed blends the old one: (old * weight + (gap + offset) * 256) / divisor. Round 0,
    // old speed 0, gap 10: (29 * 256) / 4 = 1856, capped later to 1152.
    playerRight.velX *= aiTable[round][3];
    playerRight.velX += aiDeltaX + aiTable[round][1] << 8;
    playerRight.velX /= aiTable[round][4];
    // Jumping needs the ground, a rally in play and fewer than three touches so the CPU never
    // takes a fourth touch by choice.
    if (playerRight.onGround &&
        !ball.onGround &&
        !pointOver &&
        playerRight.touchCount < 3)
    {
      // Within two ball sizes and with no block it jumps toward the net, higher when the ball is
      // close to the net.
      if (Math.abs(aiDeltaX) < ballWidth * 2 &&
          Math.abs(aiDeltaY) < ballHeight * 2 &&
          blockTimers[1] <= 0)
      {
        playerRight.velY = ballPredictX < 112 + ballWidth ? -2304 : -3072;
        playerRight.velX = -1536;
      }
      // From round 2, with the speed special active, the CPU runs at full speed toward the ball
      // and jumps from further away.
      if (round > 1 && specialActive && specialType == 1)
      {
        if (aiDeltaX < 0)
          playerRight.velX = -1536;
        else
          playerRight.velX =  1536;
        if (Math.abs(aiDeltaY) < ballHeight * 4 &&
            Math.abs(aiDeltaX) <
            ballWidth * 2)
          playerRight.velY = ballPredictX < 112 + ballWidth ? -2304 : -3072;
      }
    }
    // On some frames the CPU runs left at 5 pixels a frame when the ball is left of it and going
    // left.
    if (random.nextInt() % 3 > 0)
      if (predictVelX < 0)
        if (ballPredictX < playerRight.posX >> 8)
          playerRight.velX = -1280;
    // Speed cap: 1316 on round 8 except when finalRallyFlag is set, 1152 otherwise.
    if (round == 8 && !finalRallyFlag)
    {
      if (playerRight.velX > 1316)
        playerRight.velX = 1316;
      else if (playerRight.velX < -1316)
        playerRight.velX = -1316;
    }
    else if (playerRight.velX > 1152)
      playerRight.velX = 1152;
    else if (playerRight.velX < -1152)
      playerRight.velX = -1152;
    // Stops when the point is over or at the right limit while moving right.
    if (ball.onGround ||
        pointOver ||
        playerRight.posX > playerRight.maxX - 2 &&
        playerRight.velX > 0)
      playerRight.velX = 0;
  }

  /**
   * Builds the 224-pixel court from one image: world x 0 to 87 from image columns 0 to 87, two
   * 48-pixel strips of image columns 0 to 47 at world x 88 and 136, and world x 184 onward from
   * image columns 88 onward.
   */
  public void drawCourt()
  {
    tempX = -cameraX + 88;
    if (tempX > 0)
    {
      offGraphics.setClip(0, 0, tempX, 128);
      offGraphics.drawImage(courtImage, -cameraX, 0, Graphics.TOP |
                            Graphics.LEFT);
    }
    // tempX is where world x 88 falls on screen; with cameraX 96 it is -8.
    offGraphics.setClip(tempX, 0, 48, 128);
    offGraphics.drawImage(courtImage, tempX, 0, Graphics.TOP |
                          Graphics.LEFT);
    tempX += 48;
    if (tempX < 128)
    {
      offGraphics.setClip(tempX, 0, 48, 128);
      offGraphics.drawImage(courtImage, tempX, 0, Graphics.TOP |
                            Graphics.LEFT);
      tempX += 48;
      if (tempX < 128)
      {
        offGraphics.setClip(tempX, 0, 128 - tempX, 128);
        offGraphics.drawImage(courtImage, tempX - 88, 0, Graphics.TOP |
                              Graphics.LEFT);
      }
      offGraphics.setClip(0, 0, 128, 128);
    }
    else
    {
      offGraphics.setClip(0, 0, 128, 128);
    }
  }

  /**
   * Draws the court, the audience, the HUD and, without an active special, the shadow, players,
   * dust, referee and ball; updateSpecialBall then draws any special and the objects it takes
   * over.
   */
  public void drawScene()
  {
    offGraphics.setClip(0, 0, 128, 128);
    drawCourt();
    // Spectators are drawn back to front and switch between their two frames every 8 frames.
    for (int i = 2; i >= 0; i--)
    {
      offGraphics.drawImage(audience[i].frames[audience[i].frame],
                            audience[i].posX - cameraX, audience[i].posY,
                            Graphics.BOTTOM | Graphics.LEFT);
      if (frameCounter % 8 == 0)
        audience[i].frame = 1 - audience[i].frame;
    }
    offGraphics.drawImage(hudImage, 0, 0, Graphics.TOP |
                          Graphics.LEFT);
    // During a special updateSpecialBall draws players, referee and ball in its own order.
    if (!specialActive)
    {
      ball.paintShadow(offGraphics, -cameraX, -4);
      if (gameState == 8 && subState > 4 && subState < 8)
      {
        playerLeft.paintAnimated(offGraphics, playerWonPoint, -cameraX, -cameraY);
        playerRight.paintAnimated(offGraphics, !playerWonPoint, -cameraX, -cameraY);
      }
      else
      {
        playerLeft.paint(offGraphics, -cameraX, -cameraY);
        playerRight.paint(offGraphics, -cameraX, -cameraY);
      }
      if (trailActive)
      {
        offGraphics.drawImage(dustCloud.frames[dustCloud.frame], dustCloud.posX - cameraX, dustCloud.posY, Graphics.TOP |
                              Graphics.LEFT);
        if (++dustCloud.frame > 3)
          trailActive = false;
      }
      offGraphics.drawImage(referee.frames[referee.frame], referee.posX - cameraX, referee.posY, Graphics.TOP |
                            Graphics.LEFT);
      // animFrame runs 0 to 3 so each of the two ball frames shows twice; a still or grounded ball
      // shows frame 0.
      if (++animFrame > 3 || (ball.velX == 0 && ball.velY == 0) || ball.onGround)
        animFrame = 0;
      ball.sprite.frame = animFrame / 2;
      ball.paintSprite(offGraphics, -cameraX, -cameraY);
    }
    updateSpecialBall();
    drawBlinkIcon(0, false);
  }

  /**
   * Stops the frame loop when the canvas is hidden and turns a serve or rally into the pause menu.
   */
  public void hideNotify()
  {
    paused = true;
    if (gameState == 8 && (subState == 1 || subState == 2))
      setState((short) 8, (short) 21);
  }

  public void showNotify()
  {
    paused = false;
  }

  /**
   * Turns a player into the big or small form of the transform special, keeping position, speed,
   * ground state, touches and score. An even playerNumber gives the big form, and below 2 means
   * the player.
   */
  public void replacePlayerSprite(short playerNumber)
  {
    int xpos, ypos, xspeed, yspeed;
    xpos = ypos = xspeed = yspeed = 0;
    boolean isOnGround;
    isOnGround = false;
    int touchCount = 0, score = 0;

    if (playerNumber < 2)
    {
      xpos = playerLeft.posX;
      ypos = playerLeft.posY;
      xspeed = playerLeft.velX;
      yspeed = playerLeft.velY;
      isOnGround = playerLeft.onGround;
      touchCount = playerLeft.touchCount;
      score = playerLeft.score;
    }
    else
    {
      xpos = playerRight.posX;
      ypos = playerRight.posY;
      xspeed = playerRight.velX;
      yspeed = playerRight.velY;
      isOnGround = playerRight.onGround;
      touchCount = playerRight.touchCount;
      score = playerRight.score;
    }

    // The explosion pop is placed on the changed player.
    if (specialTransition)
    {
      explosion.posX = xpos;
      explosion.posY = ypos;
    }
    int frameWidth, frameHeight;
    String spriteName;
    int heightOffset;
    if (playerNumber % 2 == 0) // big form
    {
      frameWidth = 41; frameHeight = 28;
      spriteName = "/scaleb.png";
      heightOffset = 7;
    }
    else // small form
    {
      frameWidth = 16; frameHeight = 28;
      spriteName = "/scales.png";
      heightOffset = 7;
    }
    // The side limit moves by two thirds of the width change: big gives (41 - 27) * 2 / 3 = 9,
    // small gives -22 / 3 = -7, and the small CPU gets 4 more (-3).
    int offsetX = (frameWidth - playerWidth) * 2 / 3;

    if (playerNumber >= 2 && playerNumber % 2 != 0)
      offsetX += 4;

    try
    {
      // The new player rests 7 pixels higher because the changed forms are 28 pixels tall. If an
      // image fails to load the old fields stay null.
      if (playerNumber < 2)
      {
        playerLeft = null;
        playerLeft = new Player(Image.createImage(spriteName),
                                frameWidth, frameHeight, 0,
                                4, xpos, ypos, 0,
                                leftBound - offsetX, groundY, restingY - heightOffset, 384);
        playerLeft.setShadow(Image.createImage("/shw.png"),
                             16, 7, 4, -8, -1);

        playerLeft.velX = xspeed;
        playerLeft.velY = yspeed;
        playerLeft.onGround = isOnGround;
        playerLeft.touchCount = touchCount;
        playerLeft.score = score;
      }
      else
      {
        playerRight = null;
        playerRight = new Player(Image.createImage(spriteName),
                                 frameWidth, frameHeight, 0, 4, xpos, ypos, netRightX + offsetX, fieldRight, opponentGroundY, opponentRestY - heightOffset, 384);

        playerRight.setShadow(Image.createImage("/shw.png"),
                              16, 7, 4, -8, -1);
        playerRight.velX = xspeed;
        playerRight.velY = yspeed;
        playerRight.onGround = isOnGround;
        playerRight.touchCount = touchCount;
        playerRight.score = score;
      }
    }
    catch (java.lang.Exception ex)
    {
    }
  }

  /**
   * Gives a transformed player back its normal sprite, keeping its motion, touches and score, and
   * ends the special.
   */
  public void recreatePlayer(short playerNumber)
  {
    int xpos = 0, ypos = 0, xspeed = 0, yspeed = 0;
    int touchCount = 0, score = 0;

    boolean isOnGround = false;

    if (playerNumber < 2)
    {
      xpos = playerLeft.posX;
      ypos = playerLeft.posY;
      xspeed = playerLeft.velX;
      yspeed = playerLeft.velY;
      isOnGround = playerLeft.onGround;
      touchCount = playerLeft.touchCount;
      score = playerLeft.score;
    }
    else
    {
      xpos = playerRight.posX;
      ypos = playerRight.posY;
      xspeed = playerRight.velX;
      yspeed = playerRight.velY;
      isOnGround = playerRight.onGround;
      touchCount = playerRight.touchCount;
      score = playerRight.score;
    }

    try
    {
      if (playerNumber < 2)
      {
        playerLeft = null;

        playerLeft = new Player(Image.createImage("/crab.png"),
                                playerWidth, playerHeight, 0, 8, xpos, ypos, 0, leftBound, groundY,
                                restingY, 384);

        playerLeft.setShadow(Image.createImage("/shw.png"),
                             16, 7, 4, -8, -1);

        playerLeft.velX = xspeed;
        playerLeft.velY = yspeed;
        playerLeft.onGround = isOnGround;
        playerLeft.touchCount = touchCount;
        playerLeft.score = score;
      }
      else
      {
        String spritePath = "/sprite" + spriteIndex + ".png";
        playerRight = null;
        playerRight = new Player(Image.createImage(spritePath),
                                 spriteSizes[spriteIndex * 2], spriteSizes[spriteIndex * 2 + 1],
                                 0, 8, xpos, ypos, netRightX, fieldRight, opponentGroundY,
                                 opponentRestY, 384);

        playerRight.setShadow(Image.createImage("/shw.png"),
                              16, 7, 4, -8, -1);

        playerRight.velX = xspeed;
        playerRight.velY = yspeed;
        playerRight.onGround = isOnGround;
        playerRight.touchCount = touchCount;
        playerRight.score = score;
      }
    }
    catch (java.lang.Exception ex)
    {
    }
    specialActive = false;
    System.gc();
  }

  /**
   * Spawns, moves and picks up power-ups during the rally, runs the timed effect and its
   * explosions, and draws the players, referee and ball while a special is active.
   */
  public void updateSpecialBall()
  {
    if (gameState == 8 && subState == 2)
    {
      // A new icon can appear every 140 frames when no special is active or falling.
      if (!specialVisible && !specialActive && frameCounter % 140 == 0)
      {
        specialVisible = true;
        int randSpecial = Math.abs((new Random()).nextInt()) % 4;
        specialAnimating = false;
        powerUp.frame = randSpecial;
        powerFrameStep = 1;
        // Spawn x is 52 to 171, then moved 10 pixels away from the net: 42 to 101 on the left, 122
        // to 181 on the right.
        powerUp.posX = Math.abs(random.nextInt()) % 120 + 52;
        if (powerUp.posX < 112)
          powerUp.posX -= 10;
        else
          powerUp.posX += 10;
        powerUp.posY = 0;
      }
      else if (specialVisible)
      {
        // The icon falls one pixel a frame and is gone at y 118.
        powerUp.posY++;
        offGraphics.drawImage(powerUp.frames[powerUp.frame /
                              powerFrameStep], powerUp.posX - cameraX, powerUp.posY, Graphics.TOP |
                              Graphics.LEFT);
        if (specialAnimating)
        {
          powerUp.frame++;
          if (powerUp.frame > powerFrameStep * 3 - 1)
            powerUp.frame = 0;
        }
        if (powerUp.posY >= 118)
          specialVisible = false;
        if (touchesPowerUp(playerLeft, 1)
            ||
            touchesPowerUp(playerRight, 2))
        {
          specialActive = true;
          specialVisible = false;
          // 1 speed ball, 2 transform, 3 bomb; the fourth icon picks one at random
          if (powerUp.frame == 3)
            specialType = (byte) (Math.abs(random.nextInt()) % 3 + 1);
          else
            specialType = (byte) (powerUp.frame / powerFrameStep + 1);
          // A 0 start time makes the first tick of specialCountdown happen on the next check.
          specialStartTime = 0L;
          try
          {
            specialTransition = true;
            explosion.frame = 0;
            switch (specialType)
            {
              case 1:
                ball.sprite = null;
                ball.sprite = new Sprite(Image.createImage("/redball.png"),
                                         ballWidth, ballHeight, 0, 2);
                verticalBoost = 3;
                horizontalBoost = 5;
                specialCountdown = 16;
                explosion.posX = ball.posX;
                explosion.posY = ball.posY;
                ballNormal = false;
                break;

              case 2:
                // For the transform special, hitSide becomes side * 2 plus a random 0 or 1: 0 or 1
                // transform the player, 2 or 3 the CPU.
                hitSide = (byte)(Math.abs(random.nextInt()) % 2 + hitSide * 2);
                replacePlayerSprite(hitSide);
                specialCountdown = 16;
                break;

              case 3:
                ballWidth = 17;
                ballHeight = 24;

                ball.sprite = null;
                ball.sprite = new Sprite(Image.createImage("/boom.png"),
                                         ballWidth, ballHeight, 0, 2);

                // The bomb sprite is 24 pixels tall, so its ground is raised 9 pixels.
                ball.groundY = ballRestY - 9 << 8;
                specialCountdown = 16;
                explosion.posX = ball.posX;
                explosion.posY = ball.posY;
                ballNormal = false;
                menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                offGraphics.setFont(menuFont);
                break;

              default:
                break;
            }
            // The ball is moved back by one frame's travel so the pop covers where the change
            // began.
            if (ball.velY > 0)
                ball.posY -= ball.velY;
            ball.posX -= ball.velX;
            renderLabel(32);
          }
          catch (java.lang.Exception ex)
          {
          }
          System.gc();
        }
      }
    }
    // While a special is active, this method draws everything above the court that drawScene
    // skipped.
    if (specialActive)
    {
      if (ballNormal)
        ball.paintShadow(offGraphics, -cameraX, -4);
      if (specialTransition)
      {
        offGraphics.drawImage(explosion.frames[explosion.frame / 2], (explosion.posX >> 8) - cameraX - 5, (explosion.posY >> 8) - 5, Graphics.TOP |
                              Graphics.LEFT);
        explosion.frame++;
        // Each explosion image shows for two frames, so the pop ends after frameCount * 2 frames.
        // If the special's time has already run out, the ball or player is restored here.
        if (explosion.frame > explosion.frameCount * 2 - 1)
        {
          specialTransition = false;
          ballNormal = true;
          if (specialCountdown == 0)
            resetBall();
        }
      }

      // After a point both players show their win or lose animation.
      if (gameState == 8 && subState > 4 && subState < 8)
      {
        playerLeft.paintAnimated(offGraphics, playerWonPoint, -cameraX, -
                                 cameraY);
        playerRight.paintAnimated(offGraphics, !playerWonPoint, -
                                  cameraX, -cameraY);
      }
      else
      if (specialTransition && specialType == 2)
      {
        // During the transform pop only the other player is drawn.
        if (hitSide < 2)
          playerRight.paint(offGraphics, -cameraX, -cameraY);
        else
          playerLeft.paint(offGraphics, -cameraX, -cameraY);
      }
      else
      {
        playerLeft.paint(offGraphics, -cameraX, -cameraY);
        playerRight.paint(offGraphics, -cameraX, -cameraY);
      }
      offGraphics.drawImage(referee.frames[referee.frame], referee.posX - cameraX, referee.posY, Graphics.TOP |
                            Graphics.LEFT);
      if (trailActive)
      {
        offGraphics.drawImage(dustCloud.frames[dustCloud.frame], dustCloud.posX - cameraX, dustCloud.posY, Graphics.TOP |
                              Graphics.LEFT);
        if (++dustCloud.frame > 3)
          trailActive = false;
      }
      // During the rally the label and remaining seconds are shown; the bomb shows its seconds
      // only before it is armed.
      if (gameState == 8 && !specialTransition &&
          specialActive)
      {
        if (subState == 2)
        {
          if (specialType != 3)
          {
            offGraphics.drawImage(timerLabelImage, 38, 15, Graphics.TOP |
                                  Graphics.LEFT);
            drawText(offGraphics, String.valueOf(specialCountdown), 80, 15, Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            offGraphics.drawImage(timerLabelImage, 30, 15, Graphics.TOP |
                                  Graphics.LEFT);
            if (specialCountdown > 0)
              drawText(offGraphics, String.valueOf(specialCountdown), 90, 15, Graphics.TOP | Graphics.LEFT);
          }
          offGraphics.setClip(0, 0, 128, 128);
        }
        if (specialCountdown > 0 && subState == 2)
        {
          // One tick a second: 16 ticks end a timed special, and each bomb tick plays a click.
          if (specialStartTime < System.currentTimeMillis() - 1000L)
          {
            specialCountdown--;
            if (specialType == 3)
              playMusic((short) 10);
            specialStartTime = System.currentTimeMillis();
          }
        }
        else if (specialCountdown == 0 && subState == 2)
        {
          // At 0 a timed special starts its end pop, and resetBall runs when the pop finishes.
          if (specialType != 3)
          {
            releaseImages(32);
            specialTransition = true;
            try
            {
              explosion.frame = 0;
              if (specialType == 1)
              {
                explosion.posX = ball.posX;
                explosion.posY = ball.posY;
                ballNormal = false;
              }
              else
              {
                if (hitSide < 2)
                {
                  explosion.posX = playerLeft.posX;
                  explosion.posY = playerLeft.posY;
                }
                else
                {
                  explosion.posX = playerRight.posX;
                  explosion.posY = playerRight.posY;
                }
              }
            }
            catch (java.lang.Exception ex)
            {
            }
          }
          else
          {
            // the bomb is armed: next touch loses the point
            renderLabel(32);
            specialCountdown = -1;
          }
        }
        else if (specialCountdown < -1)
        {
          // At -2 a touch has set off the bomb: it shows the 25 by 24 blast sprite, ends the point
          // and shows the message.
          if (specialCountdown == -2)
          {
            try
            {
              ballWidth = 25;
              ballHeight = 24;
              ball.sprite = null;
              tempImage = Image.createImage("/explode.png");
              ball.sprite = new Sprite(tempImage, ballWidth, ballHeight, 0, 4);
              tempImage = null;
              ball.sprite.frame = 0;
              ball.paintSprite(offGraphics, -cameraX, -cameraY);
              playerLeft.velX = 0;
              playMusic((short) 0);
              subState = 3;
              loadMessage(3);
              frameCounter = 0;
              ballNormal = false;
              ballExploding = true;
              specialCountdown--;
            }
            catch (java.lang.Exception ex)
            {
            }
          }
          else if (specialCountdown > -6)
          {
            // The blast advances one frame each frame until -6, then the after-point step goes on.
            ball.sprite.frame++;
            ball.paintSprite(offGraphics, -cameraX, -cameraY);
            specialCountdown--;
            if (specialCountdown == -6)
            {
              playerLeft.velX = 0;
              ballExploding = false;
              frameCounter = 0;
              releaseImages(32);
            }
          }
        }
      }
      // The normal ball, or the red and bomb sprites that replace it, are drawn last so they lie
      // above the players.
      if (ballNormal)
      {
        if (++animFrame > 3 || (ball.velX == 0 && ball.velY == 0) || ball.onGround)
          animFrame = 0;
        ball.sprite.frame = animFrame / 2;
        ball.paintSprite(offGraphics, -cameraX, -cameraY);
      }
    }
  }

  /**
   * When running is true the icon blinks, shown 8 frames of every 16.
   */
  public void drawBlinkIcon(int delay, boolean running)
  {
    if (!running || (frameCounter & 8) != 0)
      offGraphics.drawImage(cornerIcon, 126, 126, Graphics.BOTTOM |
                            Graphics.RIGHT);
  }

  /**
   * Draws text with the bitmap font: glyphs are clipped into a temporary transparent image, which
   * is then placed by anchor. The clip of g is left set to the text box, so callers reset it
   * afterwards.
   */
  public void drawText(Graphics g, String text, int startX, int y, int anchor)
  {
    // 12 pixels per character is wider than any glyph, so the temporary image always fits.
    Image tempImg = DirectUtils.createImage(text.length() * 12, 10, 0);
    Graphics fontGraphics = tempImg.getGraphics();
    int posX = 0;
    int glyphIndex = 0;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      // Lower-case letters use the upper-case glyphs, a space advances 4 pixels, and characters
      // without a glyph are skipped without taking space.
      if (c >= 'A' && c <= 'Z')
      {
        glyphIndex = 0 + (c - 65);
      }
      else if (c >= 'a' && c <= 'z')
      {
        glyphIndex = 0 + (c - 97);
      }
      else if (c >= '0' && c <= '9')
      {
        glyphIndex = 26 + (c - 48);
      }
      else
      {
        switch (c)
        {
          case 32:
            glyphIndex = 100;
            break;

          case 39:
            glyphIndex = 40;
            break;

          case 44:
            glyphIndex = 44;
            break;

          case 45:
            glyphIndex = 38;
            break;

          case 46:
            glyphIndex = 39;
            break;

          case 58:
            glyphIndex = 37;
            break;

          case 62:
            glyphIndex = 42;
            break;

          case 63:
            glyphIndex = 45;
            break;

          case 64:
            glyphIndex = 36;
            break;

          case 33:
            glyphIndex = 43;
            break;

          case 124:
            glyphIndex = 41;
            break;

          default:
            glyphIndex = -1;
            break;
        }
      }
      // 100 marks a space
      if (glyphIndex >= 0)
        if (glyphIndex < 100)
        {
          short glyphOffset = glyphOffsets[glyphIndex];
          short glyphWidth = glyphWidths[glyphIndex];
          fontGraphics.setClip(posX, 0, glyphWidth, 10);
          fontGraphics.drawImage(fontImage, posX - glyphOffset, 0, Graphics.TOP |
                                 Graphics.LEFT);
          posX += glyphWidth;
        }
        else
        {
          posX += 4;
        }
    }
    // posX is now the text's width. "LV:1" is 7 + 8 + 4 + 8 = 27, so with HCENTER at 64 it starts
    // at 51.
    int drawX, drawY;
    if ((anchor & Graphics.TOP) != 0)
    {
      drawY = y;
    }
    else if ((anchor & Graphics.BOTTOM) != 0)
    {
      drawY = y - 10;
    }
    else
    {
      drawY = y - 5;
    }
    if ((anchor & Graphics.LEFT) != 0)
    {
      drawX = startX;
    }
    else if ((anchor & Graphics.RIGHT) != 0)
    {
      drawX = startX - posX;
    }
    else
    {
      drawX = startX - posX / 2;
    }
    g.setClip(drawX, drawY, posX, 10);
    g.drawImage(tempImg, drawX, drawY, Graphics.TOP |
                Graphics.LEFT);
  }

  /**
   * Loads /msgN.png. Message 4 is built by overlaying msg4 on msg3. On failure messageImage stays
   * null.
   */
  public void loadMessage(int index)
  {
    // The old message is dropped before the new one loads to keep memory low.
    messageImage = null;
    System.gc();
    try
    {
      if (index != 4)
      {
        messageImage = Image.createImage("/msg" + index + ".png");
      }
      else
      {
        // Message 4 is a 68 by 35 copy of msg3 with msg4 centred at x 34, y 22.
        messageImage = DirectUtils.createImage(68, 35, 0);
        tempImage = Image.createImage("/msg3.png");
        messageImage.getGraphics().drawImage(tempImage, 0, 0,
           Graphics.TOP | Graphics.LEFT);
        tempImage = null;
        tempImage = Image.createImage("/msg4.png");
        messageImage.getGraphics().drawImage(tempImage, 34, 22,
         Graphics.TOP | Graphics.HCENTER);
        tempImage = null;
        System.gc();
      }
    }
    catch (Exception _ex)
    {
    }
  }

  /**
   * Rounds 0, 3, 4 and 7 put the level number at the left with the picture at the bottom right;
   * other rounds mirror this. The last level shows its picture alone.
   */
  public void drawLevelCard()
  {
    drawTiledBackground(true);
    if (round + 1 >= 9)
    {
      offGraphics.drawImage(levelImage, 64, 64, Graphics.HCENTER |
        Graphics.VCENTER);
    }
    else if (round == 3 || round == 7 || round == 0 || round == 4)
    {
      // The numbers image has 37-pixel cells, and cell round % 3 shows through the clip: round 4
      // lifts the strip by 37.
      offGraphics.setClip(19, 64 + tempY, 36, 37);
      offGraphics.drawImage(levelNumbers, 19, 64 -
                            round % 3 * 37 + tempY, Graphics.TOP
                            | Graphics.LEFT);
      offGraphics.setClip(0, 0, 128, 128);
      offGraphics.drawImage(levelTitleImage, 37, 34 + tempY,
         Graphics.TOP | Graphics.HCENTER);
      offGraphics.drawImage(levelImage, 128, 128,
         Graphics.BOTTOM | Graphics.RIGHT);
    }
    else
    {
      offGraphics.setClip(73, 64 + tempY, 36, 37);
      offGraphics.drawImage(levelNumbers, 73, 64 -
                            round % 3 * 37 + tempY, Graphics.TOP
                            | Graphics.LEFT);
      offGraphics.setClip(0, 0, 128, 128);
      offGraphics.drawImage(levelTitleImage, 91, 34 + tempY,
         Graphics.TOP | Graphics.HCENTER);
      offGraphics.drawImage(levelImage, 0, 128,
         Graphics.BOTTOM | Graphics.LEFT);
    }
    drawBlinkIcon(0, false);
  }

  public void drawScores()
  {
    drawTiledBackground(true);
    tempY = 4;
    drawText(offGraphics, "SCORES", 64, tempY, Graphics.TOP |
                          Graphics.HCENTER);
    tempY += 30;
    // two levels per row
    for (rowIndex = 0; (rowIndex < 8 &&
        rowIndex < round); rowIndex++)
    {
      // Each pass draws two levels, adding one to rowIndex in the middle; the loop stops after 8
      // levels or at the last finished one.
      tempX = 10;
      drawText(offGraphics, "LV" + (rowIndex + 1), tempX, tempY, Graphics.TOP |
                            Graphics.LEFT);
      tempX += 30;
      drawText(offGraphics, roundScores[2 * rowIndex] + ":" + roundScores[2 * rowIndex + 1], tempX, tempY,
         Graphics.TOP | Graphics.LEFT);
      if (++rowIndex >= round)
        break;
      tempX = 65;
      drawText(offGraphics, "LV" + (rowIndex + 1), tempX, tempY, Graphics.TOP |
                            Graphics.LEFT);
      tempX += 30;

      drawText(offGraphics, roundScores[2 * rowIndex] + ":" + roundScores[2 * rowIndex + 1], tempX, tempY,
         Graphics.TOP | Graphics.LEFT);
      tempY += 20;
    }

    // After all nine levels the last one is centred on its own row; rowIndex is 8 after the loop.
    if (round == 9)
    {
      tempX = 41;
      drawText(offGraphics, "LV" + (rowIndex + 1), tempX, tempY, Graphics.TOP |
                            Graphics.LEFT);
      tempX += 30;
      drawText(offGraphics, roundScores[2 * rowIndex] + ":" + roundScores[2 * rowIndex + 1], tempX, tempY,
         Graphics.TOP | Graphics.LEFT);
    }
    offGraphics.setClip(0, 0, 128, 128);
    offGraphics.setColor(-16759346);
    offGraphics.fillRect(10, 24, 108, 1);
    drawBlinkIcon(0, false);
  }

  /**
   * Draws the title over the court and plays a scripted demo rally with the player and ball, step
   * by subState.
   */
  public void drawCourtIntro()
  {
    tempX = 40;
    offGraphics.setClip(0, 0, tempX, 128);
    offGraphics.drawImage(courtImage, -48, 0, Graphics.TOP |
                          Graphics.LEFT);
    offGraphics.setClip(tempX, 0, 48, 128);
    offGraphics.drawImage(courtImage, tempX, 0, Graphics.TOP |
                          Graphics.LEFT);
    tempX += 48;
    offGraphics.setClip(tempX, 0, 128 - tempX, 128);
    offGraphics.drawImage(courtImage, tempX, 0, Graphics.TOP |
                          Graphics.LEFT);
    offGraphics.setClip(31, 10, 90, 38);
    offGraphics.drawImage(titleImage, 31, 10, Graphics.TOP |
                          Graphics.LEFT);
    offGraphics.setClip(30, 115, 75, 11);
    offGraphics.drawImage(titleImage, 30, 77, Graphics.TOP |
                          Graphics.LEFT);
    offGraphics.setClip(0, 0, 128, 128);
    // scripted demo rally on the title screen
    switch (subState)
    {
      // Step 0: the player starts off screen right and walks left, with limits widened so it can
      // leave the screen; resetGame restores them.
      case 0:
        playerLeft.posX = (128 + playerWidth << 8);
        playerLeft.posY = restingY << 8;
        playerLeft.onGround = true;
        playerLeft.velX = -288;
        playerLeft.velY = 0;
        playerLeft.touchCount = 0;
        playerLeft.hitCooldown = 0;
        playerLeft.minX = -playerWidth * 256;
        playerLeft.maxX = 57344;
        ball.minX = -playerWidth * 256;
        ball.posX = (55 + playerWidth / 2 << 8);
        ball.posY = 6656;
        ball.velX = 0;
        ball.velY = 0;
        ball.onGround = false;
        pointOver = false;
        subState++;
        break;

      // Step 1: walk until the ball is more than 30 (1/256 pixel units) ahead.
      case 1:
        playerLeft.update(1);
        if (ball.posX - playerLeft.posX > 30)
        {
          playerLeft.velX = 0;
          subState++;
        }
        break;

      // Step 2: the ball falls until the player hits it, then flies up and left.
      case 2:
        prevBallX = ball.posX;
        prevBallY = ball.posY;
        ball.update(0);
        if (tryHitBall(playerLeft, 1))
        {
          playerLeft.velX = -1152;
          ball.velX = -320;
          ball.velY = -2304;
          frameCounter = 0;
          phaseTimer = 0;
          subState++;
        }
        break;

      // Step 3: the player shuffles left and right in 4-frame steps for 17 frames.
      case 3:
        ball.update(0);
        playerLeft.update(1);
        if ((frameCounter & 4) != 0)
          playerLeft.velX = -1152;
        else
          playerLeft.velX = 1152;
        if (++phaseTimer > 16)
        {
          phaseTimer = 0;
          subState++;
        }
        break;

      // Step 4: the player follows the ball leftward until it is bounced back right.
      case 4:
        ball.update(0);
        playerLeft.update(1);
        if (ball.posX <= playerLeft.posX + playerWidth * 128)
          playerLeft.velX = -1152;
        else
          playerLeft.velX = 0;
        if (handleCollisions())
        {
          ball.velX = 320;
          subState++;
        }
        break;

      // Step 5: the player walks right for 6 frames, then chases the ball until it is sent off the
      // left edge.
      case 5:
        ball.update(0);
        playerLeft.update(1);
        if (phaseTimer < 6)
        {
          phaseTimer++;
          playerLeft.velX = 1152;
        }
        else if (ball.posX > playerLeft.posX)
          playerLeft.velX = 1152;
        else if (ball.posX < playerLeft.posX - ballWidth * 256)
          playerLeft.velX = -1152;
        else
          playerLeft.velX = 0;
        if (handleCollisions())
        {
          ball.velX = -960;
          phaseTimer = 0;
          subState++;
        }
        break;

      // Step 6: wait until the whole ball is past the left edge.
      case 6:
        ball.update(0);
        if (ball.posX + ballWidth * 256 < 0)
        {
          phaseTimer = 0;
          subState++;
        }
        break;

      // Step 7: wait 33 frames while the player shows its animation.
      case 7:
        if (++phaseTimer > 32)
        {
          playerLeft.velX = -1152;
          phaseTimer = 0;
          subState++;
        }
        break;

      // Step 8: pause, walk the player off the left edge, pause again and drop the ball from above
      // the screen.
      case 8:
        if (phaseTimer < 16)
        {
          phaseTimer++;
          break;
        }
        if (playerLeft.posX != playerLeft.minX)
        {
          playerLeft.update(1);
          break;
        }
        if (++phaseTimer > 32)
        {
          ball.posX = (55 + playerWidth / 2 << 8);
          ball.posY = -5120;
          ball.velX = 0;
          ball.velY = 0;
          ball.onGround = false;
          phaseTimer = 0;
          subState++;
        }
        break;

      // Step 9: the ball falls to y 26 pixels (6656), waits about 65 frames and the demo restarts.
      case 9:
          if (ball.posY > 6656) {
              ball.posY = 6656;
          } else if (ball.posY == 6656) {
              if (phaseTimer++ > 64) {
                  subState = 0;
              }
          } else {
              ball.update(0);
          }
          break;

      default:
          break;
    }
    if (subState != 7)
    {
      playerLeft.paint(offGraphics, 0, 0);
    }
    else
    {
      playerLeft.paintAnimated(offGraphics, false, 0, 0);
    }
    // animFrame runs 0 to 3 and the ball shows frame animFrame / 2.
    if (++animFrame > 3)
    {
      animFrame = 0;
    }
    ball.sprite.frame = animFrame / 2;
    ball.paintSprite(offGraphics, 0, 0);
  }

  /**
   * Plays the tune for one event when sound is on: 0 landing, 1 hit, 2 four touches, 3 and 4 point
   * lost or won, 5 to 7 level results, 8 title, 9 versus intro, 10 click.
   */
  public void playMusic(short which)
  {
    if (soundOn)
    {
      byte songData[] = null;
      switch (which)
      {
        case 0:
          songData = new byte[]
            {
              2, 74, 58, -128, 64, 0, -46, -88, 41, 66, 116, 37, 66, 52, 0
            };
          break;

        case 1:
          songData = new byte[]
            {
              2, 74, 58, -128, 64, 0, -14, -119, 35, 66, 84, 39, 66, -108, 43, 64,
              0
            };
          break;

        case 2:
          songData = new byte[]
            {
              2, 74, 58, -128, 64, 1, -110, -118, 35, 66, 84, 35, 66, 84, 33, 66,
              52, 37, 66, 52, 37, 66, 20, 0
            };
          break;

        case 3:
          songData = new byte[]
            {
              2, 74, 58, -128, 64, 1, 50, -120, 35, 66, 84, 39, 66, -108, 39, 66,
              84, 35, 64, 0
            };
          break;

        case 4:
          songData = new byte[]
            {
              2, 74, 58, -128, 64, 1, 18, -119, 35, 2, 112, 45, 3, 16, 81, 24,
              0, 0
            };
          break;

        case 5:
          songData = new byte[]
            {
              2, 74, 58, -128, 64, 0, -46, -118, 35, 2, -80, 39, 3, 76, 0
            };
          break;

        case 6:
          songData = new byte[]
            {
              2, 74, 58, -128, 64, 1, 18, -119, 34, -60, 28, 97, -74, 26, 97, -106,
              0, 0
            };
          break;

        case 7:
          songData = new byte[]
            {
              2, 74, 58, -128, 64, 1, 50, -118, 34, -62, 108, 42, -61, 12, 89, 22,
              19, 96, 0
            };
          break;

        case 8:
          songData = new byte[]
            {
              2, 74, 58, -128, 64, 1, -78, -117, 53, 2, 12, 33, 3, 16, 32, -126,
              16, 34, -61, 80, 32, -62, 16, 48, -128, 0
            };
          break;

        case 9:
          songData = new byte[]
            {
              2, 74, 58, -128, 64, 2, 18, -24, 52, -62, 12, 53, 2, 16, 56, -62,
              12, 81, 20, 17, 97, 6, 19, 97, 6, 20, 1, 8, 0, 0
            };
          break;

        case 10:
          songData = new byte[]
            {
              2, 74, 58, -128, 64, 0, -46, -88, 73, 98, -124, -123, 98, 68, 0
            };
          break;

        default:
          break;
      }
      // Each call restarts the shared Sound object with the new tune.
      if (songData != null)
        sound.init(songData, 1);
      else
        sound.init(0, 1L);
      sound.play(1);
    }
  }

  /**
   * After a point shows the point message and the score image below it; before the next serve only
   * the score shows, higher up.
   */
  public void drawMessageBubble()
  {
    if (subState != 5)
    {
      offGraphics.drawImage(messageImage, (128 -
                            messageImage.getWidth()) / 2, 34, Graphics.TOP |
                            Graphics.LEFT);
      tempY = 64;
    }
    else
    {
      tempY = 50;
    }
    offGraphics.drawImage(menuImage, 64, tempY, Graphics.TOP |
                          Graphics.HCENTER);
  }

  /**
   * Follows the ball: ball x 54 to 170 maps linearly to camera 0 to 96, so a ball at 112 gives 58
   * * 96 / 116 = 48.
   */
  public void updateCamera()
  {
    if (ball.posX >> 8 > 54 && ball.posX >> 8 < 170)
      cameraX = (short)(((ball.posX >> 8) - 54) * 96 / 116);
    else
    if (ball.posX >> 8 <= 54)
    {
      cameraX = 0;
    }
    else
    if (ball.posX >> 8 >= 170)
    {
      cameraX = 96;
    }
  }

  /**
   * Fills the whole buffer with white and resets the clip.
   */
  public void clearScreen()
  {
    offGraphics.setClip(0, 0, 128, 128);
    offGraphics.setColor(16777215);
    offGraphics.fillRect(0, 0, 128, 128);
  }

  /**
   * Fills the screen with a checkerboard of 32-pixel tiles on a 6 by 4 grid; it scrolls one pixel
   * a frame when scroll is true and stays still otherwise.
   */
  public void drawTiledBackground(boolean scroll)
  {
    clearScreen();
    offGraphics.setClip(0, 0, 128, 128);
    if (scroll)
    {
      scrollX++;
      if (scrollX == 64)
        scrollX = 0;
    }
    else
    {
      scrollX = 0;
    }
    // checkerboard of tiles on a 6 x 4 grid
    int tile = 0;
    // The jumps at 6, 13 and 18 pick tiles 0, 2, 4, 7, 9, 11, 12, 14, 16, 19, 21 and 23, one per
    // other cell; six columns cover 192 pixels, so a scroll up to 63 still fills the screen.
    while (tile < 24)
    {
      tempX = tile % 6 * 32 - scrollX;
      tempIndex = tile / 6 * 32;
      offGraphics.drawImage(backgroundImage, tempX, tempIndex, Graphics.TOP | Graphics.LEFT);
      tile += 2;
      if (tile != 6 && tile != 18)
      {
        if (tile == 13)
          tile--;
        continue;
      }
      tile++;
    }
  }

  /**
   * Cuts frameCount frames from a sheet in reading order, starting at startFrame, into new images.
   */
  public static Image[] splitImage(Image image, int frameWidth, int frameHeight, int startFrame, int frameCount)
  {
    Image[] images = new Image[frameCount];
    int width = image.getWidth();
    // Frames per row are width / frameWidth: a 92-pixel sheet with 23-pixel frames has 4, so frame
    // 5 is column 1 of row 1.
    for (int i = 0; i < frameCount; i++)
    {
      images[i] = DirectUtils.createImage(frameWidth, frameHeight, 0);
      images[i].getGraphics()
              .drawImage(image, -(frameWidth * ((i + startFrame) % (width / frameWidth))),
                         -(frameHeight * ((i + startFrame) / (width / frameWidth))), Graphics.TOP | Graphics.LEFT);
    }
    return images;
  }

  /**
   * Builds a sprite from a layoutTable row: rows 0..4 are audience members, 5 the referee, 6 the
   * four power-up icons, 7 the dust cloud.
   */
  public void initAnimation(Sprite sprite, Image image, int index)
  {
    // Frames are cut from the layoutTable row's region: stacked downward when the last column is
    // 0, side by side otherwise.
    sprite.frameCount = layoutTable[index][4];
    sprite.frame = 0;
    sprite.frames = new Image[layoutTable[index][4]];
    for (int i = 0; i < layoutTable[index][4]; i++)
    {
      sprite.frames[i] = DirectUtils.createImage(layoutTable[index][2], layoutTable[index][3], 0);
      // Row 6 gives four power-up icons of 14 by 15 at y 34 and x 0, 14, 28 and 42.
      if (layoutTable[index][5] == 0)
      {
        sprite.frames[i].getGraphics().drawImage(image, -layoutTable[index][0],
            -layoutTable[index][1] - i * layoutTable[index][3], Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        sprite.frames[i].getGraphics().drawImage(image, -layoutTable[index][0] - i * layoutTable[index][2],
            -layoutTable[index][1], Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
