/*
 * Runs a volleyball match on a small Siemens handset screen, with the player steering the left
 * crab and updateCrabAI steering the right one. The system calls paint once per frame. Paint
 * switches on gameState to draw a still screen or advance the game by one tick, draws into the
 * 104x80 frameBuffer, blits it, and then draws the pop-up overlay menu on top. keyPressed and
 * keyReleased move gameState between states and set the held-key flags that the next STATE_PLAYING
 * frame reads. Positions and velocities carry 8 fractional bits, so >> 8 gives pixels. loadGame
 * creates the crabs, ball, images and melody that the match states in paint use, so it has to
 * succeed before any of them is reached.
 */
package BrateRex;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.Vibrator;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class VolleyCanvas extends Canvas {

	/**
	 * Horizontal walking speed in 1/256 px per tick: 1152 >> 8 is 4.5 px. It also caps the right
	 * crab's AI speed in both directions.
	 */
	static final short MOVE_STEP = 1152;
	/**
	 * Upward launch velocity set while the jump key is held on the ground. -2560 is -10 px per
	 * tick, and half its magnitude (1280) is the strong-hit cap in tryCrabHit.
	 */
	static final short JUMP_VELOCITY = -2560;
	static final short BALL_LIMIT = 179;
	static final short CRAB_STRIDE = 384;
	static final short SCROLL_UNIT = 32;
	static final short SCROLL_SHIFT = 5;

	/**
	 * Game-state ids held in gameState. keyPressed turns input off on any change into a state
	 * numbered 7 or lower, so these values are part of that rule.
	 */
	public static final short STATE_READY = 0;
	public static final short STATE_WONDER = 1;
	public static final short STATE_FAULT = 2;
	public static final short STATE_SCORE = 3;
	public static final short STATE_WIN_LEVEL = 4;
	/**
	 * The intro and versus states use high ids, which keeps them outside the input-off range.
	 */
	public static final short STATE_LEVEL_INTRO = 222;
	public static final short STATE_VS_ANIM = 223;
	public static final short STATE_VS_END = 224;
	public static final short STATE_GAME_OVER = 5;
	public static final short STATE_HIGHSCORES = 6;
	/**
	 * STATE_POINT_END and STATE_POINT_SCORE share 7, so one paint case and one key case serve the
	 * state after the ball lands.
	 */
	public static final short STATE_POINT_END = 7;
	public static final short STATE_POINT_SCORE = 7;
	public static final short STATE_MENU = 11;
	public static final short STATE_PLAYING = 12;
	public static final short STATE_HELP = 13;
	public static final short STATE_INFO = 14;
	public static final short STATE_CREDITS = 15;
	public static final short STATE_WALK = 100;

	public static final short POSE_IDLE = 0;
	public static final short POSE_JUMP = 1;
	public static final short POSE_HIT = 2;
	public static final short POSE_REACH = 3;
	public static final short POSE_DIVE = 4;
	public static final short POSE_SPIKE = 5;
	public static final short POSE_LAND = 6;
	public static final short POSE_TURN = 7;
	public static final short POSE_SWING = 8;
	public static final short POSE_BLOCK = 9;

	public int MENU_Y_OFFSET = 3;

	public static final short BALL_BOUNCES = 4;
	/**
	 * Not final: startNextRally sets it to 5 on level index 8 and to 3 on the others.
	 */
	public static short SETS_TO_WIN = 3;
	public static final short LEVEL_COUNT = 9;
	public static final short PANEL_WIDTH = 96;
	public static final short FIELD_SIZE = 80;
	public static final short CENTER_X = 48;
	private static final short SERVE_X = 10;
	private static final short TOP_MARGIN = 12;
	private static final short BOTTOM_MARGIN = 12;
	private static final short NET_X = 160;
	private static final short NET_Y = 80;
	private static final short SERVE_POWER = 3;
	private static final short RALLY_LIMIT = 32;
	public static final short SCORE_LIMIT = 20;
	private static final short SPRITE_SIZE = 12;
	private static final int ZERO_INDEX = 0;
	private static final int MAX_HITS = 32;
	private static final String[] OPPONENT_NAMES = { "star", "lob", "wcrab", "oct", "shark" };

	public static final short SHOTS_PER_TURN = 2;
	private static final short MID_Y = 80;
	private static final short CRAB_HALF = 50;
	private static final short NO_MOVE = 0;
	private static final short CRAB_TOP = 67;
	private static final short CRAB_BOTTOM = 67;
	private static final short FLOOR_Y = 58;
	private static final short BLOCK_X = 100;
	private static final short OFFSET_X = NET_X;
	private static final short LOW_BOUND = 60;
	private static final short HIGH_BOUND = 130;
	private static final short SHADOW_Y = CRAB_BOTTOM;
	private static final short GROUND_Y = FLOOR_Y;
	private static final short STEP_COUNT = 6;
	private static final short SCREEN_EDGE = 154;
	private static final short CRAB_OFFSET_Y = CRAB_TOP + 4;
	private static final short ARENA_HEIGHT = 59;

	private BrateRex_2 midlet;

	private Image crabImage;
	private Image sceneImage;
	private Image shadowImage;
	private Image ballImage;
	public static MovingSprite ball;
	public Player crabLeft;
	public Player crabRight;
	public boolean leftHeld;
	public boolean rightHeld;
	public boolean jumpHeld;
	private Image readyImage;
	private Image wonderImage;
	private Image faultImage;
	private Image tieImage;
	private Image digitsImage;
	private Image hitsImage;
	private Image overImage;
	private Image blankImage;
	private Image helpImage;
	private Image spareImage;
	private Image menuImage;
	private Graphics blankGraphics;
	private Random rng;
	private byte[] crabRightPixels;
	private byte[] crabRightMask;
	public short gameState;
	public boolean serveSide;
	public boolean inputEnabled;
	public boolean pointScored;
	public int menuIndex;
	public boolean leftWonPoint;
	public volatile boolean paused;
	private short levelIndex;
	/**
	 * Two entries per level: the left score at 2*level and the right score at 2*level+1.
	 * advanceLevel writes them and startNewMatch clears them.
	 */
	public static int[] highScores = new int[2 * LEVEL_COUNT];
	public static final String RESOURCE_SEP = "/";
	public int crabMenuX, crabMenuY;
	public int ballY;
	public int hitCounter;
	public int ballVelY;
	public int ballVelX;
	public int animCounter, bounceState, bounceDir;
	public boolean bounced;
	public Font textFont;
	public int lineHeight;
	public boolean soundOn;
	public boolean vibrateOn;
	public MelodyComposer melody;
	public int prevBallX;
	public int prevBallY;
	public int tickCount;
	public int blinkCounter;
	public ExtendedImage frameBuffer;
	public ExtendedImage fieldImageB;
	public ExtendedImage fieldImageA;
	public Graphics frameGraphics;
	public byte[] dataBuffer;
	public Sprite netSprite;
	public GraphicObjectManager spriteManager;
	public int crossCount;
	public boolean loaded;
	public int frameCounter;
	private int frameDelay = 0;
	/**
	 * Horizontal scroll of the field in pixels. Every recomputation clamps it to 0..59, and
	 * drawScene shifts both field halves and the net by it.
	 */
	static int cameraX = 29;

	/**
	 * Vertical offset for blitting frameBuffer. paint resets it to -16 each frame, and only
	 * STATE_PLAYING raises it toward 0.
	 */
	private int scrollY;
	private byte[] labelPixels;
	private byte[] numberPixels;
	public byte[] rowBuffer;
	private byte[] winPixels;

	public static final String[][] helpText = {
		{
			"Goal:",
			"The goal is to hit",
			"the ball into your",
			"opponent's field.",
			" "
		},
		{
			"Controls:",
			"Press 'up' or '2'",
			"to jump upward,",
			"'1' to jump left,",
			"'3' to jump right,"
		},
		{
			"'4' to move left,",
			"'6' to move right.",
			" ",
			" ",
			" "
		},
	};

	public static final String[] creditLines = {
		" ",
		"Summer Volley",
		"VERSION 1.0",
		"COPYRIGHT 2002",
		"Acme Games",
		" ",
		"ORIGINAL",
		"COMPOSERS",
		"Acme Games 2002",
		" ",
		"ADAPTATION",
		"TEAM",
		" ",
		"Programming",
		"Alex Miller",
		" ",
		"GameDesign",
		"Sam Carter",
		" ",
		"Art Director",
		"Jordan Blake",
		" ",
		"Artist",
		"Casey Reed",
		" ",
		"Testing",
		"Morgan Hale",
		"Riley Stone",
		"Taylor",
		"Brooks",
		" ",
		"Project Manager",
		"Dana Fox",
		" ",
		" ",
	};

	Image vsImage, textBanner;
	Graphics spareGraphics;
	int animFrame, offsetLeft, offsetTop, textX;
	Image vsLeftImage, vsRightImage;
	String messageText = "";
	int lastBallX;
	int lastBallY;
	/**
	 * Read only on level index 8. It starts at 100 each rally and drops by one per AI jump, down
	 * to 50. That level's AI velocity weight is aggression*2/100, which is 2 at 100 and 1 anywhere
	 * from 50 to 99.
	 */
	int aggression = 100;

	/**
	 * While true, paint draws only the overlay and handleOverlayKey consumes every key.
	 */
	static boolean overlayOpen = false;
	/**
	 * Index into overlayItems of the highlighted entry; handleOverlayKey keeps it in
	 * 0..overlayCount-1.
	 */
	static byte overlayCursor;
	/**
	 * Number of live entries in overlayItems. Zero hides the overlay and its cursor, and makes
	 * handleOverlayKey pass every key on.
	 */
	static byte overlayCount;
	static Image cursorImage = null;
	static ExtendedImage cursorExt = null;

	static String[] overlayLabels = {
		"Start",
		"Help",
		"Info",
		"Sound is On",
		"Sound is Off",
		"Vibrator is On",
		"Vibrator is Off",
		"Exit Help",
		"Next Page",
		"Prev Page",
		"Exit Info",
		"Resume",
		"Restart",
		"Main Menu",
		"Exit"
	};

	/**
	 * Each row lists overlayLabels indices for one overlay menu and ends with -1. loadOverlayItems
	 * picks a row: 0 none, 1 main menu, 2 help, 3 info, 4 in game, 5 exit only. Rows 1 and 4 hold
	 * the Off labels for sound and vibration, which are replaced by the On labels when those are
	 * on.
	 */
	static byte[][] overlayMenuMap = {
		{-1},
		{0, 1, 2, 4, 6, 14, -1},
		{7, 8, 9, -1},
		{10, -1},
		{11, 12, 4, 6, 14, 13, -1},
		{14, -1}
	};

	/**
	 * Working copy of the selected row; its ten slots hold any row together with its terminator.
	 */
	static byte[] overlayItems = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

	/**
	 * Reads only the decimal digits of str in order and skips every other character, so "12-34"
	 * gives 1234. Null, or a string without digits, gives 0.
	 */
	long parseNumber(String str) {
		long result = 0;
		if (str == null) return 0;
		for (int j = 0; j < str.length(); j++) {
			if (str.charAt(j) < '0' || str.charAt(j) > '9') continue;
			result = result * 10 + (byte)(str.charAt(j) - '0');
		}
		return result;
	}

	/**
	 * Starts in STATE_INFO, whose screen is messageText. paused stays true and inputEnabled stays
	 * false if an image fails to load, since both are set only after every createImage call in the
	 * try returns.
	 */
	public VolleyCanvas(BrateRex_2 parent) {
		gameState = STATE_INFO;
		inputEnabled = false;
		midlet = parent;
		paused = true;
		crabMenuX = 77;
		crabMenuY = 39;
		ballY = 25;
		ballVelX = 0;
		hitCounter = -1;
		ballVelY = 0;
		bounced = false;
		bounceDir = 0;
		bounceState = 0;
		animCounter = 0;
		tickCount = 0;
		winPixels = null;
		loaded = false;
		try {
			rng = new Random();
			sceneImage = Image.createImage(RESOURCE_SEP + "scene.png");
			crabImage = Image.createImage(RESOURCE_SEP + "scrab.png");
			ballImage = Image.createImage(RESOURCE_SEP + "ball.png");
			// Off-screen buffer, 104 px wide so the right score digit at x 96 fits, and 80 px
			// tall. paint blits it to the screen.
			frameBuffer = new ExtendedImage(Image.createImage(104, 80));
			frameGraphics = frameBuffer.getImage().getGraphics();
			this.loaded = false;
			this.inputEnabled = true;
			this.soundOn = true;
			winPixels = null;
			this.vibrateOn = true;
			this.paused = false;
		} catch (Exception e) {}
	}

	/**
	 * Builds every game object and resource, then switches to the menu. It also returns true when
	 * the handset check fails, after setting up the exit-only overlay and the message; it returns
	 * false only when loading throws.
	 */
	public boolean loadGame() {
		// The game only runs on a handset whose IMEI ends in 5112
		if (parseNumber(System.getProperty("com.siemens.IMEI")) % 10000L != 5112L) {
			// Row 5 offers only Exit, and gameState stays STATE_INFO, so paint shows messageText.
			loadOverlayItems(5);
			messageText = "This game is not\nregistred for your\nphone. Please visit\nwww.publisher.example\nto buy your own\ncopy.";
			return true;
		}

		try {
			this.serveSide = true;
			this.leftWonPoint = false;
			this.pointScored = false;
			this.menuIndex = 0;
			this.textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			this.lineHeight = this.textFont.getHeight();
			this.blankImage = Image.createImage(11, 15);

			// Each .bin sprite file holds a pixel block followed by a mask block of the same size,
			// so the mask is read with a skip of the pixel length (576 here).
			byte[] crabLeftPixels = loadResource("crab.bin", 576, 0, null);
			byte[] crabLeftMask = loadResource("crab.bin", 576, 576, null);
			// The right crab's arrays are kept in fields because advanceLevel and startNewMatch
			// refill them in place with the next opponent's graphics.
			this.crabRightPixels = loadResource("crab.bin", 576, 0, null);
			this.crabRightMask = loadResource("crab.bin", 576, 576, null);
			this.crabLeft = new Player(crabLeftPixels, crabLeftMask, 20, 58, 0, 67, 67, 58, 384);
			this.crabRight = new Player(crabRightPixels, crabRightMask, 140, 58, 100, 160, 67, 58, 384);

			byte[] shadowPixels = loadResource("shw.bin", 56, 0, null);
			byte[] shadowMask = loadResource("shw.bin", 56, 56, null);
			this.crabLeft.createShadow(shadowPixels, shadowMask, 16, 7, 4, -8, -1);
			this.crabRight.createShadow(shadowPixels, shadowMask, 16, 7, 4, -8, -1);

			byte[] ballPixels = loadResource("volley.bin", 32, 0, null);
			byte[] ballMask = loadResource("volley.bin", 32, 32, null);
			this.ball = new MovingSprite(ballPixels, ballMask, 16, 16, 1, 20, 24, 6, 154, 71, 59, 179);
			byte[] bwPixels = loadResource("bw.bin", 48, 0, null);
			byte[] bwMask = loadResource("bw.bin", 48, 48, null);
			this.ball.createShadow(bwPixels, bwMask, 16, 8, 3, -8, -2);

			this.menuImage = Image.createImage(RESOURCE_SEP + "menu_sprite.png");
			this.readyImage = Image.createImage(RESOURCE_SEP + "ready.png");
			this.helpImage = Image.createImage(RESOURCE_SEP + "summerHelp.png");

			this.labelPixels = loadResource("label.bin", 30, 0, null);
			this.numberPixels = loadResource("number.bin", 50, 0, null);

			this.fieldImageA = new ExtendedImage(Image.createImage(80, 80));
			// Each field half is 80x80 at 1 bit per pixel, which is 800 bytes.
			this.fieldImageA.setPixels(loadResource("field1.bin", 800, 0, null), 0, 0, 80, 80);
			this.fieldImageB = new ExtendedImage(Image.createImage(80, 80));
			this.fieldImageB.setPixels(loadResource("field2.bin", 800, 0, null), 0, 0, 80, 80);

			this.wonderImage = Image.createImage(RESOURCE_SEP + "wonder.png");
			this.faultImage = Image.createImage(RESOURCE_SEP + "fault.png");
			this.hitsImage = Image.createImage(RESOURCE_SEP + "hits.png");
			this.digitsImage = Image.createImage(RESOURCE_SEP + "number2.png");
			this.overImage = Image.createImage(RESOURCE_SEP + "over.png");
			this.blankGraphics = this.blankImage.getGraphics();

			byte[] netPixels = loadResource("net.bin", 32, 0, null);
			byte[] netMask = loadResource("net.bin", 32, 32, null);
			this.netSprite = new Sprite(netPixels, 0, 8, 32, netMask, 0, 1);
			this.netSprite.setVisible(true);
			// drawScene moves the net each frame to 76 - cameraX, so this position matches a
			// camera at 0.
			this.netSprite.setPosition(76, 50);

			this.spriteManager = new GraphicObjectManager();
			this.spriteManager.addObject(this.netSprite);
			// Scratch row reused by drawScoreDigits; 10 bytes fit one 16x5 label.
			this.rowBuffer = new byte[10];
			this.loaded = true;
			this.melody = new MelodyComposer();
			// Melody 8 is the menu tune; loadOverlayItems(1) then fills the main-menu overlay.
			playMelody((short) 8);
			loadOverlayItems(1);
			this.gameState = STATE_MENU;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Puts both crabs back on the ground at 32 px and 128 px (8192 and 32768 >> 8) and places the
	 * ball 5 px inside from the serving crab. It then flips serveSide so the next rally serves
	 * from the other end. It also resets the touch counts, tick counter, AI aggression and the
	 * previous ball position that checkNetBounce compares against.
	 */
	public void startNextRally() {
		System.gc();
		this.crabLeft.posX = 8192;
		this.crabLeft.posY = 14848;
		this.crabLeft.onGround = true;
		this.crabLeft.velocityX = 0;
		this.crabLeft.velocityY = 0;
		this.crabLeft.touchCount = 0;
		this.crabRight.posX = 32768;
		this.crabRight.posY = 14848;
		this.crabRight.onGround = true;
		this.crabRight.velocityX = 0;
		this.crabRight.velocityY = 0;
		this.crabRight.touchCount = 0;

		// The serving side is read here, before serveSide is flipped further down.
		if (this.serveSide) {
			ball.posX = this.crabLeft.posX + 1280;
		} else {
			this.ball.posX = this.crabRight.posX - 1280;
		}

		// Centres the view between the ball and x 80, then clamps it. A ball at 37 px gives (37 +
		// 80) / 2 - 50 = 8.
		cameraX = ((ball.posX >> 8) + 80) / 2 - 50;
		if (cameraX < 0) cameraX = 0;
		if (cameraX > 59) cameraX = 59;

		this.ball.posY = 9216;
		this.ball.velocityX = 0;
		this.ball.velocityY = 0;
		this.ball.onGround = false;
		this.serveSide = !this.serveSide;
		this.pointScored = false;
		this.leftHeld = false;
		this.rightHeld = false;
		jumpHeld = false;
		this.crossCount = 0;
		this.crabRight.lastTouchTick = this.crabLeft.lastTouchTick = 0;
		this.tickCount = 0;
		this.aggression = 100;
		// Seeds checkNetBounce's previous position, so its first check compares against the serve
		// spot rather than last rally's ball.
		lastBallX = ball.posX;
		lastBallY = ball.posY;
		this.crabLeft.hitCooldown = 0;
		this.crabRight.hitCooldown = 0;
		// The last level plays to 5 points; the others play to 3.
		if (this.levelIndex == 8) {
			SETS_TO_WIN = 5;
		} else {
			SETS_TO_WIN = 3;
		}
	}

	/**
	 * Clears the whole score table and returns to level 0. The first opponent's graphics are
	 * loaded into the right crab's existing arrays.
	 */
	public void startNewMatch() {
		for (int i = 0; i < LEVEL_COUNT * 2; i++) highScores[i] = 0;

		this.levelIndex = 0;
		this.serveSide = true;
		this.crabLeft.score = 0;
		this.crabRight.score = 0;

		if (levelIndex % 2 == 0) {
			crabRightPixels = loadResource(OPPONENT_NAMES[levelIndex / 2] + ".bin", 576, 0, crabRightPixels);
			crabRightMask = loadResource(OPPONENT_NAMES[levelIndex / 2] + ".bin", 576, 576, crabRightMask);
		}
	}

	/**
	 * With keepScores false, records the finished level's score pair and moves to the next level;
	 * with true (Restart), the level stays. Either way the scores reset and the left crab serves.
	 * Level index n uses OPPONENT_NAMES[n / 2], so each of the first four opponents covers two
	 * levels and the fifth covers level 8.
	 */
	public void advanceLevel(boolean keepScores) {
		if (!keepScores) {
			highScores[2 * levelIndex] = crabLeft.score;
			highScores[2 * levelIndex + 1] = crabRight.score;
			levelIndex++;
		}
		// A new opponent every second level
		if (levelIndex % 2 == 0) {
			// Passing the current arrays as rBuffer makes loadResource overwrite them instead of
			// allocating new ones.
			this.crabRightPixels = loadResource(OPPONENT_NAMES[levelIndex / 2] + ".bin", 576, 0, crabRightPixels);
			this.crabRightMask = loadResource(OPPONENT_NAMES[levelIndex / 2] + ".bin", 576, 576, crabRightMask);
		}

		this.serveSide = true;
		this.crabLeft.score = 0;
		this.crabRight.score = 0;
	}

	/**
	 * Each state case either draws a still screen or advances the game by one tick, so animation
	 * and physics are paced by repaints. An exception inside the switch is printed and that
	 * frame's blit is skipped, but the overlay is still drawn.
	 */
	public void paint(Graphics gc) {
		// By default the frame buffer is shown 16 px higher. Only a high ball scrolls it back,
		// during play.
		scrollY = -16;
		if (overlayOpen) {
			drawOverlay(gc);
			return;
		}

		try {
			switch (this.gameState) {
			case STATE_LEVEL_INTRO:
				// Odd levels reuse the opponent just introduced, so they skip the versus screen
				// and go straight to the serve.
				if ((levelIndex & 1) == 1) {
					startNextRally();
					loadOverlayItems(4);
					this.gameState = STATE_READY;
					break;
				}
				System.gc();
				this.vsImage = Image.createImage(RESOURCE_SEP + "VS.png");
				// The versus graphics exist only during the intro; the key that leaves
				// STATE_VS_END sets them to null again.
				vsLeftImage = Image.createImage(56, 36);
				(new ExtendedImage(vsLeftImage)).setPixels(loadResource("crabvs.bin", 24 * 32, 0, null), 0, 0, 56, 36);
				vsRightImage = Image.createImage(56, 36);
				(new ExtendedImage(vsRightImage)).setPixels(loadResource(OPPONENT_NAMES[levelIndex / 2] + "vs.bin", 24 * 32, 0, null), 0, 0, 56, 36);
				// The banner is 96 px wide at 1 bit per pixel, so each of its 23 rows takes 12
				// bytes, which gives the 12 * 23 byte count.
				textBanner = Image.createImage(96, 23);
				(new ExtendedImage(textBanner)).setPixels(loadResource(OPPONENT_NAMES[levelIndex / 2] + "txt.bin", 12 * 23, 0, null), 0, 0, 96, 23);
				// Starts at -1 so the first STATE_VS_ANIM frame increments it to 0.
				animFrame = -1;
				this.playMelody((short) 9);
				System.gc();
				this.gameState = STATE_VS_ANIM;
				break;

			case STATE_MENU:
				// Idle screens draw one random number per frame, so the AI's noise sequence
				// depends on how long those screens were shown.
				this.rng.nextInt();
				this.drawTitleScreen(gc);
				break;

			case STATE_READY:
				this.rng.nextInt();
				this.drawScene();
				// The very first serve of a match, before any point, shows the help picture
				// instead of the ready banner.
				if ((levelIndex == 0) && (crabLeft.score == 0 && crabRight.score == 0)) {
					this.frameGraphics.drawImage(this.helpImage, 11, 25, Graphics.TOP | Graphics.LEFT);
				} else {
					this.frameGraphics.drawImage(this.readyImage,
						48,
						(80 - this.readyImage.getHeight()) / 2 + this.MENU_Y_OFFSET,
						Graphics.TOP | Graphics.HCENTER);
				}
				break;

			case STATE_GAME_OVER:
				this.rng.nextInt();
				this.drawScene();
				this.frameGraphics.drawImage(this.overImage,
					48,
					40 - this.overImage.getHeight() + this.MENU_Y_OFFSET,
					Graphics.TOP | Graphics.HCENTER);
				drawCrabScores();
				break;

			case STATE_INFO:
				// STATE_INFO draws straight onto gc rather than into the frame buffer; paint skips
				// the blit for this state and for the menu.
				gc.setColor(255, 255, 255);
				gc.fillRect(0, 0, 101, 80);
				gc.setColor(0, 0, 0);
				gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				gc.drawString(messageText, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;

			case STATE_HELP:
				this.frameBuffer.clear((byte) 0);
				int textY = 20;
				Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
				this.frameGraphics.setFont(titleFont);
				// menuIndex is the help page, 0..2, and only page 0 gets the title.
				if (this.menuIndex == 0) {
					this.frameGraphics.drawString("HELP", 48, textY, Graphics.TOP | Graphics.HCENTER);
					textY += 12;
				}
				int line = 0;
				// The first line of the first two pages is a heading
				if (this.menuIndex < 2) {
					this.frameGraphics.drawString(helpText[this.menuIndex][line], 2, textY, Graphics.TOP | Graphics.LEFT);
					textY += 12;
					++line;
				}
				Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				this.frameGraphics.setFont(bodyFont);
				while (line < 5) {
					this.frameGraphics.drawString(helpText[this.menuIndex][line], 2, textY, Graphics.TOP | Graphics.LEFT);
					textY += 12;
					++line;
				}
				break;

			case STATE_WONDER:
				this.rng.nextInt();
				this.drawScene();
				this.frameGraphics.drawImage(this.wonderImage, 48, 40 - this.wonderImage.getHeight() + this.MENU_Y_OFFSET, Graphics.TOP | Graphics.HCENTER);
				this.drawCrabScores();
				break;

			case STATE_CREDITS:
				// Credits scroll 1 px per frame. menuIndex rises by 3 each frame, so menuIndex / 3
				// counts frames and lineY moves up through one 12 px line every 12 frames, after
				// which firstLine (menuIndex / 36) advances by one. At menuIndex 39, firstLine is
				// 1 and lineY is 15. The modulo wraps the list.
				if (this.menuIndex % 3 == 0) {
					this.frameBuffer.clear((byte) 0);
					this.frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
					int firstLine = this.menuIndex / 36;
					int lineY = 16 - this.menuIndex / 3 % 12;
					for (int creditLine = firstLine; creditLine < firstLine + 6; ++creditLine) {
						this.frameGraphics.drawString(creditLines[creditLine % creditLines.length], 50, lineY, Graphics.TOP | Graphics.HCENTER);
						lineY += 12;
					}
				}
				this.menuIndex += 3;
				break;

			case STATE_FAULT:
				this.rng.nextInt();
				this.drawScene();
				this.frameGraphics.drawImage(this.faultImage, 48, 40 - this.faultImage.getHeight() + this.MENU_Y_OFFSET, Graphics.TOP | Graphics.HCENTER);
				this.frameGraphics.drawImage(this.hitsImage, 48, 40 + this.MENU_Y_OFFSET, Graphics.TOP | Graphics.HCENTER);
				// While the ball settles after a touch-limit point, both crabs and the ball keep
				// moving. The ball's horizontal speed shrinks to 5/6 each frame, for example 1200,
				// then 1000, then 833.
				crabLeft.step(1);
				updateCrabAI();
				crabRight.step(1);
				ball.velocityX = 5 * ball.velocityX / 6;
				ball.step(3);
				// Forcing onGround after each step lets keyPressed's STATE_FAULT check, which
				// needs all three on the ground, pass on the next key.
				crabLeft.onGround = true;
				crabRight.onGround = true;
				ball.onGround = true;
				break;

			case STATE_SCORE:
				this.rng.nextInt();
				this.drawScene();
				this.drawCrabScores();
				break;

			case STATE_WALK:
				// Before the serve the player walks the left crab with the ball held 12 px (3072)
				// to its right. The crab is clamped between its minX and 8 px short of its maxX.
				if (leftHeld) {
					crabLeft.posX -= MOVE_STEP;
					crabLeft.velocityX = -MOVE_STEP;
					if (crabLeft.posX < crabLeft.minX) crabLeft.posX = crabLeft.minX;
				} else if (rightHeld) {
					crabLeft.posX += MOVE_STEP;
					crabLeft.velocityX = MOVE_STEP;
					if (crabLeft.posX > crabLeft.maxX - 2048) crabLeft.posX = crabLeft.maxX - 2048;
				} else crabLeft.velocityX = 0;
				ball.posX = crabLeft.posX + 3072;
				cameraX = ((ball.posX >> 8) + 80) / 2 - 50;
				if (cameraX < 0) cameraX = 0;
				if (cameraX > 59) cameraX = 59;
				this.drawScene();
				// Let the ball bob up and down while waiting for the serve
				if ((blinkCounter & 2) == 0) ball.posY -= 256; else ball.posY += 256;
				// Bit 1 of the counter flips every two frames, so the ball rises 1 px for two
				// frames and then falls 1 px for two.
				blinkCounter++;
				break;

			case STATE_POINT_SCORE:
				this.rng.nextInt();
				this.drawScene();
				crabLeft.step(1);
				updateCrabAI();
				crabRight.step(1);
				ball.velocityX = 5 * ball.velocityX / 6;
				ball.step(3);
				// The net is still checked while the ball rolls after landing.
				this.checkNetBounce();
				crabLeft.onGround = true;
				crabRight.onGround = true;
				ball.onGround = true;
				break;

			case STATE_HIGHSCORES:
				this.rng.nextInt();
				this.frameGraphics.setFont(this.textFont);
				this.frameBuffer.clear((byte) 0);
				this.frameGraphics.setColor(0);
				this.frameGraphics.drawString("HIGHSCORES", 48, 17, Graphics.TOP | Graphics.HCENTER);
				int scoreX = 9;
				int scoreY = 35;
				// Each pass draws three levels in one row at x 9, 41 and 73. level advances twice
				// inside the body and once in the header, so the nine levels fill three rows.
				for (int level = 0; level < LEVEL_COUNT; ++level) {
					this.frameGraphics.drawString(highScores[2 * level] + ":" + highScores[2 * level + 1], scoreX, scoreY, Graphics.TOP | Graphics.LEFT);
					++level;
					this.frameGraphics.drawString(highScores[2 * level] + ":" + highScores[2 * level + 1], scoreX + 32, scoreY, Graphics.TOP | Graphics.LEFT);
					++level;
					this.frameGraphics.drawString(highScores[2 * level] + ":" + highScores[2 * level + 1], scoreX + 64, scoreY, Graphics.TOP | Graphics.LEFT);
					scoreY += this.lineHeight + 2;
				}
				break;

			case STATE_PLAYING:
				// The order within a tick matters. Keys set the left crab's velocity and the AI
				// sets the right crab's. The ball's position is saved for tryCrabHit's approach
				// direction. Then the ball and crabs move, collisions are resolved and ground
				// contact is handled.
				++tickCount;
				// A held jump key launches a crab only while it stands on the ground; in the air
				// its vertical velocity is left to the stepping code.
				if (crabLeft.onGround) {
					if (jumpHeld) {
						crabLeft.velocityY = JUMP_VELOCITY;
					} else {
						crabLeft.velocityY = NO_MOVE;
					}
				}
				if (leftHeld) {
					crabLeft.velocityX = -MOVE_STEP;
				} else if (rightHeld) {
					crabLeft.velocityX = MOVE_STEP;
				} else {
					crabLeft.velocityX = NO_MOVE;
				}
				if (crabRight.onGround) crabRight.velocityY = NO_MOVE;
				updateCrabAI();
				prevBallX = ball.posX;
				prevBallY = ball.posY;
				ball.step(0);
				crabLeft.step(2);
				crabRight.step(2);
				// handleGround for the crabs runs only in frames where tryHitCrab reported a
				// contact; the ball's runs every frame.
				if (tryHitCrab()) {
					crabLeft.handleGround(2);
					crabRight.handleGround(2);
				}
				ball.handleGround(2);
				// Scroll the view up when the ball flies high
				if (ball.posY <= 4096) {
					// -ball.posY >> 8 is (-posY) >> 8, so a ball 8 px down gives scrollY -8. A
					// ball above the top gives a positive value, which is clamped to 0.
					scrollY = -ball.posY >> 8;
				} else scrollY = -16;
				if (scrollY > 0) scrollY = 0;
				cameraX = ((ball.posX >> 8) + 80) / 2 - 50;
				if (cameraX < 0) cameraX = 0;
				if (cameraX > 59) cameraX = 59;
				this.drawScene();
				// Four touches in a row by one side give the point to the other side. The check is
				// skipped once a point is decided, so it scores only once.
				if (!pointScored) {
					if (crabLeft.touchCount >= BALL_BOUNCES) {
						pointScored = true;
						crabRight.score++;
						leftWonPoint = false;
					} else if (crabRight.touchCount >= BALL_BOUNCES) {
						pointScored = true;
						crabLeft.score++;
						leftWonPoint = true;
					}
				}
				if (pointScored) {
					crabLeft.velocityX = NO_MOVE;
					this.gameState = STATE_FAULT;
					this.inputEnabled = false;
					playMelody((short) 2);
					break;
				}
				if (ball.onGround) {
					// 86 << 8 is the net's x position, so a ball landing left of it scores for the
					// right crab.
					if (ball.posX < 86 << 8) {
						crabRight.score++;
						leftWonPoint = false;
					} else {
						crabLeft.score++;
						leftWonPoint = true;
					}
					crabLeft.velocityX = NO_MOVE;
					this.gameState = STATE_POINT_SCORE;
					if (vibrateOn) {
						Vibrator.triggerVibrator(100);
					}
					playMelody((short) 0);
					this.inputEnabled = false;
				}
				break;

			case STATE_WIN_LEVEL:
				this.loadOverlayItems(0);
				this.frameBuffer.clear((byte) 0);
				this.frameGraphics.setColor(0);
				// After the last level the final win picture is shown. Otherwise the picture for
				// the next level is shown, l2.bin to l9.bin for levelIndex 0 to 7.
				if (this.levelIndex + 1 >= 9) {
					try {
						this.winPixels = loadResource("win.bin", 768, 0, null);
						// The picture is drawn from buffer row 16, which is the top of the visible
						// area because the buffer is blitted 16 px higher.
						this.frameBuffer.setPixels(this.winPixels, 0, 16, 96, 80);
					} catch (Exception e) {}
				} else {
					this.rng.nextInt();
					try {
						this.winPixels = loadResource("l" + (this.levelIndex + 2) + ".bin", 768, 0, null);
						this.frameBuffer.setPixels(this.winPixels, 0, 16, 96, 80);
					} catch (Exception e) {}
				}
				this.winPixels = null;
				break;

			case STATE_VS_ANIM:
				// animFrame counts from 0. Frames 0..19 slide the portraits and drop the VS image.
				// From frame 20 the banner slides in 10 px per frame from x 100. At frame 30 textX
				// reaches 0 and the state changes to STATE_VS_END, which holds the final layout.
				++animFrame;
				if (animFrame == 30) gameState = STATE_VS_END;
				if (animFrame < 20) {
					if (animFrame == 10) {
						if (vibrateOn) Vibrator.triggerVibrator(100);
					}
					if (animFrame == 20) {
						if (vibrateOn) Vibrator.triggerVibrator(50);
					}
					if (animFrame < 10) {
						// The left portrait comes in from -40 px to -4 over frames 0..9, swings
						// back to -8 by frame 14, then settles from -5 toward -1. The right
						// portrait mirrors it at 50 - offsetLeft.
						offsetLeft = (animFrame * 4) - 40;
					} else if (animFrame < 15) {
						offsetLeft = -(animFrame - 10) * 2;
					} else {
						offsetLeft = animFrame - 15 - 5;
					}
					if (animFrame < 6) {
						offsetTop = 0;
					} else {
						// From frame 6 the VS image drops 4 px per frame, reaching offsetTop 52 (y
						// 20) at frame 19.
						offsetTop = (animFrame - 6) * 4;
					}
					textX = 100;
				} else {
					textX = 100 - ((animFrame - 20) * 10);
				}
				// fall through: both states draw the versus screen

			case STATE_VS_END:
				this.frameBuffer.clear((byte) 0);
				this.spareGraphics = this.frameBuffer.getImage().getGraphics();
				this.spareGraphics.drawImage(this.textBanner, textX, 56, Graphics.TOP | Graphics.LEFT);
				this.spareGraphics.drawImage(this.vsLeftImage, offsetLeft + 1, 17, Graphics.TOP | Graphics.LEFT);
				this.spareGraphics.drawImage(this.vsRightImage, 50 - offsetLeft, 17, Graphics.TOP | Graphics.LEFT);
				this.spareGraphics.drawImage(this.vsImage, 36, offsetTop - 32, Graphics.TOP | Graphics.LEFT);
				break;

			default:
				break;
			}
			// Only the menu and info screens draw directly on gc; every other state is shown by
			// blitting the buffer.
			if (gameState != STATE_MENU && gameState != STATE_INFO)
				frameBuffer.blitToScreen(0, scrollY);
			this.frameCounter++;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		drawOverlay(gc);
	}

	/**
	 * The overlay sees each key first. Then come the pause check and the soft-key handling, and
	 * only then the per-state switch, which also needs inputEnabled.
	 */
	protected void keyPressed(int keyCode) {
		short previousState = this.gameState;

		// getGameAction maps a device key code to a Canvas direction; it is looked up before the
		// overlay check.
		int action = this.getGameAction(keyCode);

		if (handleOverlayKey(keyCode)) return;

		if (paused) return;

		// Key code -11 reaches the state switch only during STATE_WALK, where any key other than
		// left or right starts play.
		if ((keyCode == -11) && (this.gameState != STATE_WALK)) return;

		// Key code -12 backs out. It exits from the menu or info screen and returns to the menu
		// from help or a match. From the level-win and intro screens it goes straight to the menu.
		if (keyCode == -12) {
			if (gameState == STATE_MENU | gameState == STATE_INFO) {
				runOverlayAction(14);
			} else if (gameState == STATE_HELP) {
				runOverlayAction(7);
			} else if (gameState != STATE_WIN_LEVEL && gameState != STATE_LEVEL_INTRO && gameState != STATE_VS_ANIM && gameState != STATE_VS_END) {
				runOverlayAction(10);
			} else {
				loadOverlayItems(1);
				gameState = STATE_MENU;
				playMelody((short) 8);
			}
			return;
		}

		// Within this class, inputEnabled is set back to true only by the constructor and by
		// runOverlayAction's menu-return actions 7, 10 and 13.
		if (!this.inputEnabled) return;
		switch (this.gameState) {
		case STATE_READY:
			// startNextRally has already flipped serveSide, so false here means the ball sits with
			// the left crab and the player walks it first (STATE_WALK). Otherwise play starts
			// directly.
			if (serveSide) {
				this.gameState = STATE_PLAYING;
			} else {
				this.gameState = STATE_WALK;
			}
			// The first left or right key also becomes the initial held direction.
			if (action == LEFT) {
				this.jumpHeld = false;
				this.leftHeld = true;
				this.rightHeld = false;
			} else if (action == RIGHT || keyCode == KEY_NUM5) {
				this.jumpHeld = false;
				this.leftHeld = false;
				this.rightHeld = true;
			}
			break;

		case STATE_WONDER:
			this.gameState = STATE_WIN_LEVEL;
			playMelody((short) 5);
			break;

		case STATE_FAULT:
			// Leaving the fault screen waits until the ball and both crabs are down; paint's
			// STATE_FAULT case sets those flags. The right crab reaching SETS_TO_WIN ends the
			// match, the left crab reaching it wins the level, and otherwise the next rally
			// follows.
			if (ball.onGround && crabLeft.onGround && crabRight.onGround && inputEnabled) {
				if (this.crabRight.score >= SETS_TO_WIN) {
					this.loadOverlayItems(0);
					this.gameState = STATE_GAME_OVER;
					if (vibrateOn) Vibrator.triggerVibrator(500);
					playMelody((short) 6);
				} else if (this.crabLeft.score >= SETS_TO_WIN) {
					this.gameState = STATE_WONDER;
					playMelody((short) 7);
				} else {
					this.gameState = STATE_SCORE;
					if (leftWonPoint) {
						playMelody((short) 4);
					} else {
						playMelody((short) 3);
					}
				}
			}
			break;

		case STATE_SCORE:
			this.startNextRally();
			this.gameState = STATE_READY;
			break;

		case STATE_WIN_LEVEL:
			advanceLevel(false);
			// SCORE_LIMIT / 2 - 1 is 9, the level count, so finishing level index 8 leads to the
			// high scores.
			if (levelIndex >= SCORE_LIMIT / 2 - 1) {
				this.gameState = STATE_HIGHSCORES;
			} else {
				gameState = STATE_LEVEL_INTRO;
			}
			break;

		case STATE_GAME_OVER:
			// Records the lost level's scores before the table is shown.
			this.advanceLevel(false);
			this.gameState = STATE_HIGHSCORES;
			break;

		case STATE_HIGHSCORES:
			loadOverlayItems(1);
			this.gameState = STATE_MENU;
			break;

		case STATE_POINT_END:
			if ((this.crabLeft.onGround) && (this.crabRight.onGround) && (this.inputEnabled)) {
				if (this.crabRight.score >= SETS_TO_WIN) {
					this.loadOverlayItems(0);
					this.gameState = STATE_GAME_OVER;
					playMelody((short) 6);
				} else if (this.crabLeft.score >= SETS_TO_WIN) {
					this.gameState = STATE_WONDER;
					playMelody((short) 7);
				} else {
					this.gameState = STATE_SCORE;
					if (leftWonPoint) {
						playMelody((short) 4);
					} else {
						playMelody((short) 3);
					}
				}
			}
			break;

		case STATE_PLAYING:
			// Up or down jumps in place, 1 and 3 jump with a direction, and left or right walks; 5
			// acts as right. Each press replaces the previous combination.
			if (action == UP || action == DOWN) {
				jumpHeld = true;
				this.leftHeld = false;
				this.rightHeld = false;
			} else if (action == LEFT) {
				jumpHeld = false;
				this.leftHeld = true;
				this.rightHeld = false;
			} else if (action == RIGHT || keyCode == KEY_NUM5) {
				jumpHeld = false;
				this.leftHeld = false;
				this.rightHeld = true;
			} else if (keyCode == KEY_NUM1) {
				jumpHeld = true;
				this.leftHeld = true;
				this.rightHeld = false;
			} else if (keyCode == KEY_NUM3) {
				jumpHeld = true;
				this.leftHeld = false;
				this.rightHeld = true;
			}
			break;

		case STATE_HELP:
			if (action == UP) {
				--menuIndex;
				if (menuIndex < 0) menuIndex = helpText.length - 1;
			} else if (action == DOWN) {
				menuIndex += 1;
				if (menuIndex > helpText.length - 1) menuIndex = 0;
			}
			break;

		case STATE_WALK:
			if (action == LEFT) {
				this.jumpHeld = false;
				this.leftHeld = true;
				this.rightHeld = false;
			} else if (action == RIGHT || keyCode == KEY_NUM5) {
				this.jumpHeld = false;
				this.leftHeld = false;
				this.rightHeld = true;
			} else {
				// Any key other than left or right serves.
				this.gameState = STATE_PLAYING;
			}
			break;

		case STATE_VS_ANIM:
			// Skipping jumps straight to the final layout: banner at x 0, portraits at rest and VS
			// image at y 20.
			textX = 0;
			offsetLeft = 0;
			offsetTop = 52;
			this.gameState = STATE_VS_END;
			break;

		case STATE_VS_END:
			vsImage = null;
			vsLeftImage = null;
			vsRightImage = null;
			System.gc();
			this.loadOverlayItems(4);
			this.startNextRally();
			this.gameState = STATE_READY;
			break;

		default:
			break;
		}
		// A key that leads into any state numbered 7 or lower turns input off. Play, walk, menu
		// and intro have higher numbers and keep it on.
		if (this.gameState != previousState && this.gameState <= STATE_POINT_END) {
			this.inputEnabled = false;
		}
	}

	/**
	 * Only play and the walk before the serve track held keys. Keys 1 and 3 set a jump and a
	 * direction together, so releasing them clears both.
	 */
	protected void keyReleased(int keyCode) {
		if ((gameState != STATE_PLAYING) && (gameState != STATE_WALK)) {
			return;
		}
		int action = this.getGameAction(keyCode);
		if (action == UP || action == DOWN) {
			jumpHeld = false;
		} else if (action == LEFT) {
			leftHeld = false;
		} else if (action == RIGHT || keyCode == KEY_NUM5) {
			rightHeld = false;
		} else if (keyCode == KEY_NUM1) {
			jumpHeld = false;
			leftHeld = false;
		} else if (keyCode == KEY_NUM3) {
			jumpHeld = false;
			rightHeld = false;
		}
		repaint();
	}

	/**
	 * Tests the crab on the ball's side of x 20486 (80 px plus 6/256). A hit counts as a new touch
	 * unless the same crab also touched on the previous tick, so held contact counts once, and a
	 * new touch resets the other side's count. A ball at exactly 20486 tests neither crab. Without
	 * a crab contact it tries the side walls, then the net. Returns true when anything redirected
	 * the ball.
	 */
	public boolean tryHitCrab() {
		if ((ball.posX < 20486) && (tryCrabHit(crabLeft, 1))) {
			if (crabLeft.lastTouchTick + 1 != tickCount) {
				crabLeft.touchCount++;
				crabLeft.lastTouchTick = tickCount;
				crabRight.touchCount = NO_MOVE;
			}
			return true;
		} else if ((ball.posX > 20486) && (tryCrabHit(crabRight, 2))) {
			if (crabRight.lastTouchTick + 1 != tickCount) {
				crabRight.touchCount += 1;
				crabRight.lastTouchTick = tickCount;
				crabLeft.touchCount = NO_MOVE;
			}
			// crossCount counts the right crab's touches; in this class only startNextRally resets
			// it.
			crossCount++;
			return true;
		} else {
			if (bounceOffEdge()) return true;
			if (checkNetBounce()) return true;
		}
		return false;
	}

	/**
	 * The walls sit at 6 px and 154 px. The ball is put back 1 px inside and its horizontal speed
	 * reverses at two thirds, so 600 becomes -400.
	 */
	public boolean bounceOffEdge() {
		int direction = NO_MOVE;
		if (ball.posX <= 1536) {
			ball.posX = 1792;
			direction = 1;
		} else if (ball.posX >= 39424) {
			ball.posX = 39168;
			direction = -1;
		} else {
			return false;
		}
		ball.velocityX = -(2 * ball.velocityX) / 3;
		// A reversal that rounds to zero becomes 256 away from the wall so the ball keeps moving.
		if (ball.velocityX == NO_MOVE) ball.velocityX = 256 * direction;
		return true;
	}

	/**
	 * The net is a vertical line at x 86 px (22016). It blocks a ball whose lower position, of
	 * this check and the last one, is at y 42 px (10752) or below. When the ball has crossed the
	 * line toward it since the last check, its horizontal velocity reverses and it is placed one
	 * step back on the side it came from. The stored position advances only when this method runs.
	 */
	boolean checkNetBounce() {
		boolean hitNet = false;
		int netStart, netEnd;
		int lowerY;

		if (ball.posY > lastBallY) lowerY = ball.posY; else lowerY = lastBallY;
		if (ball.velocityX > 0) {
			netStart = 22016;
			if ((ball.posX >= netStart) && (lastBallX < netStart) && (lowerY >= 10752)) {
				ball.velocityX = -ball.velocityX;
				ball.posX = netStart + ball.velocityX;
				hitNet = true;
			}
		} else if (ball.velocityX < 0) {
			netEnd = 22016;
			if ((ball.posX <= netEnd) && (lastBallX > netEnd) && (lowerY >= 10752)) {
				ball.velocityX = -ball.velocityX;
				ball.posX = netEnd + ball.velocityX;
				hitNet = true;
			}
		}
		lastBallX = ball.posX;
		lastBallY = ball.posY;

		return hitNet;
	}

	/**
	 * Redirects the ball and returns true when the crab's 20x12 px box overlaps the ball's 12x12
	 * px box during live play. The ball's box is stretched along its vertical velocity to catch a
	 * fast ball within one tick.
	 */
	public boolean tryCrabHit(Player player, int crabNumber) {
		// A crab that just hit gets hitCooldown 5, so its next four calls return false here. The
		// other crab gets -1 so it can answer at once.
		player.hitCooldown--;
		if (player.hitCooldown > 0) return false;

		int playerLeft = player.posX - 2560;
		int playerRight = playerLeft + 5120;
		int playerTop = player.posY;
		int playerBottom = playerTop + 3072;
		int ballLeft = ball.posX - 1536;
		int ballRight = ballLeft + 3072;
		int ballTop = ball.posY - 1536;
		int ballBottom = ballTop + 3072;
		if (ball.velocityY > NO_MOVE) ballBottom += ball.velocityY; else ballTop += ball.velocityY;

		if ((ball.onGround == false) && (pointScored == false)) {
			// The offsets from the crab to the ball's position before this tick's step give the
			// direction the ball came from.
			int xDifference = prevBallX - player.posX;
			int yDifference = prevBallY - player.posY;
			if (yDifference > NO_MOVE) yDifference -= 256;
			if ((ballLeft - playerRight >= NO_MOVE) || (playerLeft - ballRight >= NO_MOVE) || (ballTop - playerBottom >= NO_MOVE) || (playerTop - ballBottom >= NO_MOVE)) return false;
			int maxVelocity = 1728;
			// Horizontal speed is the approach offset over 3 plus 1.5 times the crab's own speed,
			// scaled to 66%. A crab moving at 1152 with the ball 5 px ahead (1280) gives (426 +
			// 1728) * 66 / 100 = 1421. The result is capped at ±1728.
			ball.velocityX = (xDifference / 3 + (3 * player.velocityX / 2)) * 66 / 100;

			player.velocityX /= 2;
			if (Math.abs(ball.velocityX) > maxVelocity) {
				if (ball.velocityX > NO_MOVE) ball.velocityX = maxVelocity; else ball.velocityX = -maxVelocity;
			}

			// Vertical speed starts as the crab's own minus 768. With the strong cap at 1280 and
			// the weak floor at 1536, a magnitude over 1280 ends at 1280 and any other magnitude
			// at 1536. A standing crab gives -768, raised to -1536; a crab jumping at -2560 gives
			// -3328, capped to -1280.
			ball.velocityY = (4 * player.velocityY - 3072) / 4;

			int hitVelocity = 5 * Math.abs(JUMP_VELOCITY) / 10;
			int weakHitVelocity = 1536;

			if (Math.abs(ball.velocityY) > hitVelocity) {
				if (ball.velocityY > 0)
					ball.velocityY = hitVelocity;
				else ball.velocityY = (-hitVelocity);
			} else if (Math.abs(ball.velocityY) < weakHitVelocity) {
				if (ball.velocityY >= 0) ball.velocityY = weakHitVelocity; else ball.velocityY = -weakHitVelocity;
			}

			// A ball that came from below the crab (yDifference still positive after the 1 px
			// allowance) is sent downward, and one from above is sent upward.
			if (ball.velocityY * yDifference < NO_MOVE) {
				ball.velocityY = -ball.velocityY;
			}

			// The ball is then set 13 px above the crab's top or 1 px below its bottom.
			if (ball.velocityY <= NO_MOVE) {
				ball.posY = playerTop - 3328;
			} else {
				ball.posY = playerBottom + 256;
			}

			// A crab in the air with vertical speed under 1280 scales the ball's speed by its own
			// speed over 2560 and makes it positive.
			if ((player.posY < player.groundY) && (Math.abs(player.velocityY) < Math.abs(JUMP_VELOCITY) / 2)) {
				ball.velocityY = Math.abs((ball.velocityY * player.velocityY) / Math.abs(JUMP_VELOCITY));
			}

			// Every hit leaves the ball rising at least 512 per tick, whatever the steps above
			// produced.
			if (ball.velocityY > -512) ball.velocityY = -512;

			if (Math.abs(ball.velocityY) <= weakHitVelocity) {
				// The crab's vertical speed becomes a small positive value: 2 after a weak hit, 1
				// otherwise.
				player.velocityY = 2;
			} else {
				player.velocityY = 1;
			}

			int xDiff = ball.posX - player.posX;
			int yDiff = ball.posY - player.posY;
			int xDiffPixels = Math.abs(xDiff >> 8);
			int yDiffPixels = Math.abs(yDiff >> 8);
			// Within 16 px across and 12 px down, the offset is added to the horizontal speed and
			// the ball is shifted 4 px toward the crab's centre line.
			if ((xDiffPixels < 16) && (yDiffPixels < 12)) {
				ball.velocityX += xDiff;
				if (player.velocityY < NO_MOVE) ball.velocityY += player.velocityY * 4;
				if (xDiff > NO_MOVE) ball.posX -= 1024; else ball.posX += 1024;
			}

			// The hit sound plays only for a new touch, not on the tick right after the same
			// crab's previous touch.
			if (soundOn && player.lastTouchTick + 1 != tickCount) {
				this.playMelody((short) 1);
			}

			player.hitCooldown = 5;
			if (player == this.crabLeft) this.crabRight.hitCooldown = -1; else this.crabLeft.hitCooldown = -1;
			return true;
		}
		return false;
	}

	/**
	 * Steers the right crab by setting its velocities; the crab's step call then moves it. While
	 * the ball is on the player's side the crab drifts: levels 0..3 damp its speed to two thirds,
	 * and later levels walk it back toward 117.75..122.25 px at half speed. Otherwise it aims at
	 * the ball's predicted spot plus an offset and noise, blends that into its speed, and jumps
	 * when close. Finally its speed is held to ±MOVE_STEP, and it stops once the ball is down or a
	 * point is decided.
	 */
	public void updateCrabAI() {
		// Per level: reaction line, aim offset, aim noise, velocity weight, velocity divisor
		int[][] params = {
			{ 92, 16, 11, 3, 4 },
			{ 86, 16, 11, 3, 4 },
			{ 80, 8, 9, 4, 5 },
			{ 74, 8, 9, 4, 5 },
			{ 80, 4, 7, 3, 4 },
			{ 80, 4, 7, 3, 4 },
			{ 80, 3, 5, 2, 3 },
			{ 80, 3, 5, 2, 3 },
			{ 74, 2, 1, (aggression * 2) / 100, 2 }
		};

		int targetOffsetX = 0;
		int targetOffsetY = 0;
		int ballX = ball.posX >> 8;
		int ballY = ball.posY >> 8;
		int ballVX = ball.velocityX >> 8;
		int ballVY = ball.velocityY >> 8;
		// A grounded crab treats the ball as 4 px further right.
		if (crabRight.posY >= crabRight.groundY) ballX += 4;

		// This is the player's side: the ball is left of the level's reaction line and moving
		// right, or left of 80 px and moving left.
		if (((ballX < params[levelIndex][0]) && (ballVX > NO_MOVE)) || ((ballX < 80) && (ballVX < NO_MOVE))) {
			if (levelIndex < 4) {
				crabRight.velocityX *= 2;
				crabRight.velocityX /= 3;
			} else {
				if (crabRight.posX > 31296) {
					crabRight.velocityX = -MOVE_STEP / 2;
				} else if (crabRight.posX < 30144) {
					crabRight.velocityX = MOVE_STEP / 2;
				} else {
					crabRight.velocityX = NO_MOVE;
				}
			}
			return;
		} else {
			// The prediction adds two thirds of the ball's per-tick speed in pixels; integer
			// division drops the fraction, so a speed of ±1 px adds 0.
			int recoveryX = (ballVX * 2) / 3;
			int recoveryY = (ballVY * 2) / 3;
			targetOffsetX = ((ballX + recoveryX) - (crabRight.posX >> 8)) + params[levelIndex][1];
			targetOffsetY = (ballY + recoveryY) - (crabRight.posY >> 8);
		}

		// Java's % keeps the sign of nextInt(), so noise for width n lies between -(n - 1) - n / 2
		// and n - 1 - n / 2. For n 11 that is -15..5, and for n 1 it is 0.
		int crabTargetX = targetOffsetX + (rng.nextInt() % params[levelIndex][2] - params[levelIndex][2] / 2);
		int crabTargetY = targetOffsetY + (rng.nextInt() % params[levelIndex][2] - params[levelIndex][2] / 2);

		// Blends the old speed with the target offset in fixed point. On level 0, speed 400 and a
		// target of 10 px give (400 * 3 + 2560) / 4 = 940.
		crabRight.velocityX *= params[levelIndex][3];
		crabRight.velocityX += crabTargetX << 8;
		crabRight.velocityX /= params[levelIndex][4];

		int offsetXAllowed = 24;
		int offsetYAllowed = 24;
		if (levelIndex == 8) offsetYAllowed = 12;

		// Jumps only from the ground during live play, when the noisy target is within 24 px
		// across and 24 px vertically (12 on the last level). A crab already faster than MOVE_STEP
		// jumps at three quarters power. Each jump pulls its horizontal speed 512 to the left, or
		// 1024 on the last level.
		if ((crabRight.onGround) && (ball.onGround == false) && (pointScored == false) && (Math.abs(crabTargetX) < offsetXAllowed) && (Math.abs(crabTargetY) < offsetYAllowed)) {
			crabRight.velocityY = JUMP_VELOCITY;

			if (Math.abs(crabRight.velocityX) > MOVE_STEP) crabRight.velocityY = ((3 * JUMP_VELOCITY) / 4);

			crabRight.velocityX -= 512;
			if (levelIndex == 8) crabRight.velocityX -= 512;
			if (levelIndex == 8) {
				aggression--;
				if (aggression < 50) aggression = 50;
			}
		}

		if (crabRight.velocityX > MOVE_STEP) {
			crabRight.velocityX = MOVE_STEP;
		} else if (crabRight.velocityX < -MOVE_STEP) {
			crabRight.velocityX = -MOVE_STEP;
		}
		if ((ball.onGround) || (pointScored)) crabRight.velocityY = crabRight.velocityX = NO_MOVE;
	}

	/**
	 * The two 80 px field halves meet at x = 80 - cameraX. The net sprite moves with them, 4 px
	 * left of that seam.
	 */
	public void drawScene() {
		this.frameGraphics.drawImage(this.fieldImageA.getImage(), 80 - cameraX, 0, Graphics.TOP | Graphics.RIGHT);
		this.frameGraphics.drawImage(this.fieldImageB.getImage(), 80 - cameraX, 0, Graphics.TOP | Graphics.LEFT);

		// On the score and result screens the crabs are drawn with drawStep and a flag that is
		// true for the side that won the point.
		if ((gameState == STATE_SCORE) | (gameState == STATE_WONDER) | (gameState == STATE_GAME_OVER)) {
			this.crabLeft.drawStep(frameBuffer, leftWonPoint);
			this.crabRight.drawStep(frameBuffer, !leftWonPoint);
		} else {
			this.crabLeft.draw(frameBuffer);
			this.crabRight.draw(frameBuffer);
		}

		// The score bar is drawn before the ball and the net, so they paint over it.
		drawScoreDigits();
		this.ball.draw(frameBuffer);

		this.netSprite.setPosition(76 - cameraX, 50);
		spriteManager.paint(frameBuffer, 0, 0);
	}

	protected void hideNotify() {
		// While paused, keyPressed ignores every key the overlay does not take.
		paused = true;
	}

	protected void showNotify() {
		paused = false;
	}

	/**
	 * Draws the title art directly on g and advances a looping animation one step per call, driven
	 * by bounceState. The crab walks to x 77, then back to 35, waits, and wiggles. It then makes a
	 * small jump and a larger one, each knocking the ball up. After the second jump the ball
	 * bounces to rest and the loop restarts.
	 */
	public void drawTitleScreen(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 2, 65);
		g.fillRect(98, 0, 3, 65);
		g.drawImage(this.sceneImage, 2, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.ballImage, 39, this.ballY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.crabImage, this.crabMenuX, this.crabMenuY, Graphics.TOP | Graphics.LEFT);

		// Bit 3 of frameCounter makes the menu prompt blink, eight frames on and eight off.
		if ((this.frameCounter & 8) == 0) {
			g.drawImage(this.menuImage, 80, 51, Graphics.TOP | Graphics.LEFT);
		}

		switch (this.bounceState) {
		case 0: {
			++this.animCounter;
			// Horizontal moves happen on every second call, 1 px each.
			if (this.animCounter < 2) {
				break;
			}

			this.animCounter = 0;
			++this.crabMenuX;
			if (this.crabMenuX > 77) {
				this.crabMenuX = 77;
				this.bounceState = 1;
			}
			break;
		}
		case 1: {
			++this.animCounter;
			if (this.animCounter < 2) {
				break;
			}

			this.animCounter = 0;
			--this.crabMenuX;
			if (this.crabMenuX < 35) {
				this.crabMenuX = 35;
				this.animCounter = 0;

				this.bounceState = 2;
			}
			break;
		}
		case 2: {
			++this.animCounter;
			if (this.animCounter < 8) break;
			this.crabMenuY += 2;
			this.bounceState = 3;
			break;
		}
		case 3: {
			this.crabMenuY -= 2;
			this.bounceState = 4;
			break;
		}
		case 4: {
			this.crabMenuY += 2;
			this.bounceState = 5;
			break;
		}
		case 5: {
			this.crabMenuY -= 2;
			this.bounceState = 6;
			break;
		}
		case 6: {
			// Launch speed is -8 for the first jump and -11 for the second; state 7 adds 2 per
			// call as gravity.
			if (this.bounceDir == 0) {
				this.ballVelY = -8;
			} else {
				this.ballVelY = -11;
			}

			this.bounceState = 7;
			break;
		}
		case 7: {
			this.ballY += this.ballVelX;
			this.ballVelX += 2;
			if (this.ballY > 25) {
				this.ballY = 25;
			}
			this.crabMenuY += this.ballVelY;
			this.ballVelY += 2;
			// The ball gets its upward kick once per jump, on the first call, when the crab has
			// risen to 39 or above.
			if ((this.crabMenuY <= 39) && (!this.bounced)) {
				this.bounced = true;
				if (this.bounceDir == 0) {
					this.ballVelX = -7;
				} else {
					this.ballVelX = -11;
				}
			}

			if (this.crabMenuY >= 39) {
				this.ballVelY = 0;
				this.crabMenuY = 39;
				this.bounced = false;
				this.animCounter = 0;
				// After the first jump the loop repeats from the wait with the stronger jump;
				// after the second, the ball's landing sequence runs.
				if (this.bounceDir == 0) {
					this.bounceDir = 1;
					this.bounceState = 2;
				} else {
					this.bounceDir = 0;
					this.bounceState = -7;
				}
			}
		}
			break;
		case -7: {
			this.ballY += this.ballVelX;
			this.ballVelX += 2;
			// Once the ball falls past 25 it shows a short bounce at y 29, 22 and 27 and rests at
			// 25. Two idle calls then pass before the crab walks again.
			if (this.ballY > 25) {
				this.ballY = 29;

				this.bounceState = -6;
			}
			break;
		}
		case -6: {
			this.ballY = 22;
			this.bounceState = -5;
			break;
		}
		case -5: {
			this.ballY = 27;
			this.bounceState = -4;
			break;
		}
		case -4: {
			this.ballY = 25;
			this.bounceState = -3;
			break;
		}
		case -3: {
			this.bounceState = -2;
			break;
		}
		case -2: {
			this.bounceState = -1;
			break;
		}
		case -1: {
			this.animCounter = 0;
			this.bounceState = 0;
		}
		}
	}

	/**
	 * Builds and plays one of ten short tunes by id: 0 ball landed, 1 hit, 2 touch-limit fault, 3
	 * and 4 the right or left side won a point, 5 moving to the level-win picture, 6 game over, 7
	 * level won, 8 menu, 9 versus intro. Nothing plays with sound off, and composer errors are
	 * ignored.
	 */
	public void playMelody(short which) {

		if (soundOn == false) return;

		this.melody.resetMelody();
		// Tempo is 180 for the intro, 150 for the landing tune and 132 for the others.
		if (which == 9) this.melody.setBPM(180);
		else if (which == 0) this.melody.setBPM(50 * 3);
		else this.melody.setBPM(44 * 3);
		try {
			switch (which) {
			case 0:
				this.melody.appendNote(3, 6);
				this.melody.appendNote(2, 6);
				this.melody.appendNote(1, 6);
				this.melody.appendNote(0, 6);
				break;
			case 1:
				this.melody.appendNote(12, 6);
				this.melody.appendNote(13, 6);
				this.melody.appendNote(14, 6);
				this.melody.appendNote(15, 6);
				this.melody.appendNote(16, 6);
				break;
			case 2:
				this.melody.appendNote(36, 6);
				this.melody.appendNote(37, 6);
				this.melody.appendNote(36, 6);
				this.melody.appendNote(37, 6);
				this.melody.appendNote(58, 6);
				this.melody.appendNote(36, 6);
				this.melody.appendNote(37, 6);
				this.melody.appendNote(36, 6);
				this.melody.appendNote(37, 6);
				this.melody.appendNote(58, 6);
				break;
			case 3:
				this.melody.appendNote(12, 6);
				this.melody.appendNote(13, 6);
				this.melody.appendNote(14, 6);
				this.melody.appendNote(15, 6);
				this.melody.appendNote(14, 6);
				this.melody.appendNote(13, 6);
				this.melody.appendNote(12, 6);
				break;
			case 4:
				this.melody.appendNote(24, 5);
				this.melody.appendNote(26, 5);
				this.melody.appendNote(28, 5);
				this.melody.appendNote(31, 5);
				this.melody.appendNote(36, 5);
				break;
			case 5:
				this.melody.appendNote(36, 5);
				this.melody.appendNote(40, 5);
				this.melody.appendNote(38, 5);
				this.melody.appendNote(45, 4);
				break;
			case 6:
				this.melody.appendNote(24, 4);
				this.melody.appendNote(23, 4);
				this.melody.appendNote(22, 4);
				this.melody.appendNote(21, 4);
				this.melody.appendNote(20, 4);
				break;
			case 7:
				this.melody.appendNote(36, 4);
				this.melody.appendNote(38, 4);
				this.melody.appendNote(40, 4);
				this.melody.appendNote(43, 4);
				this.melody.appendNote(48, 4);
				this.melody.appendNote(50, 4);
				break;
			case 8:
				this.melody.appendNote(57, 5);
				this.melody.appendNote(58, 4);
				this.melody.appendNote(58, 5);
				this.melody.appendNote(55, 5);
				this.melody.appendNote(58, 3);
				this.melody.appendNote(58, 5);
				this.melody.appendNote(48, 4);
				this.melody.appendNote(57, 5);
				this.melody.appendNote(58, 4);
				this.melody.appendNote(58, 5);
				this.melody.appendNote(55, 3);
				break;
			case 9:
				this.melody.appendNote(21, 4);
				this.melody.appendNote(58, 4);
				this.melody.appendNote(21, 5);
				this.melody.appendNote(58, 5);
				this.melody.appendNote(21, 5);
				this.melody.appendNote(58, 5);
				this.melody.appendNote(23, 4);
				this.melody.appendNote(58, 4);
				this.melody.appendNote(24, 3);
				this.melody.appendNote(24, 4);
				this.melody.appendNote(58, 4);
				this.melody.appendNote(26, 4);
				this.melody.appendNote(58, 4);
				this.melody.appendNote(27, 1);
				this.melody.appendNote(58, 5);
				break;
			}
			this.melody.getMelody().play();
		} catch (Exception e) {}
	}

	/**
	 * label.bin holds three 16x5 labels of 10 bytes each, and number.bin holds ten 8x5 digits of 5
	 * bytes. Digit n therefore starts at n * 5, and scores and levelIndex + 1 must stay within
	 * 0..9. Drawing at y -scrollY keeps the bar at the top of the visible area.
	 */
	public void drawScoreDigits() {
		// Label 0 and the left score go at x 0 and 16, label 1 and levelIndex + 1 at 44 and 60,
		// and label 2 and the right score at 80 and 96. Each piece is first copied into rowBuffer
		// because this setPixels form reads from the start of the array.
		System.arraycopy(this.labelPixels, 0, this.rowBuffer, 0, 10);
		this.frameBuffer.setPixels(this.rowBuffer, 0, -scrollY, 16, 5);
		System.arraycopy(this.numberPixels, crabLeft.score * 5, this.rowBuffer, 0, 5);
		this.frameBuffer.setPixels(this.rowBuffer, 16, -scrollY, 8, 5);

		System.arraycopy(this.labelPixels, 10, this.rowBuffer, 0, 10);
		this.frameBuffer.setPixels(this.rowBuffer, 44, -scrollY, 16, 5);
		System.arraycopy(this.numberPixels, (levelIndex + 1) * 5, this.rowBuffer, 0, 5);
		this.frameBuffer.setPixels(this.rowBuffer, 60, -scrollY, 8, 5);

		System.arraycopy(this.labelPixels, 20, this.rowBuffer, 0, 10);
		this.frameBuffer.setPixels(this.rowBuffer, 80, -scrollY, 16, 5);
		System.arraycopy(this.numberPixels, crabRight.score * 5, this.rowBuffer, 0, 5);
		this.frameBuffer.setPixels(this.rowBuffer, 96, -scrollY, 8, 5);
	}

	/**
	 * Shows the left score, the digit strip's first glyph and the right score, centred at x 33, 48
	 * and 63. The 11x15 blankImage is reused for each: a patch of sceneImage is copied in as
	 * background, then digitsImage is offset so one 11 px glyph shows.
	 */
	public void drawCrabScores() {
		// Each digit is composed on a background cut from the scene, then drawn centred
		this.blankGraphics.drawImage(this.sceneImage, -28, -40, Graphics.TOP | Graphics.LEFT);
		// Glyph n + 1 holds score n. A score of 2 draws the strip at x -33, showing its columns
		// 33..43.
		this.blankGraphics.drawImage(this.digitsImage, -11 * (this.crabLeft.score + 1), 0, Graphics.TOP | Graphics.LEFT);
		this.frameGraphics.drawImage(this.blankImage, 33, 40 + this.MENU_Y_OFFSET, Graphics.TOP | Graphics.HCENTER);

		this.blankGraphics.drawImage(this.sceneImage, -43, -40, Graphics.TOP | Graphics.LEFT);
		this.blankGraphics.drawImage(this.digitsImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		this.frameGraphics.drawImage(this.blankImage, 48, 40 + this.MENU_Y_OFFSET, Graphics.TOP | Graphics.HCENTER);

		this.blankGraphics.drawImage(this.sceneImage, -58, -40, Graphics.TOP | Graphics.LEFT);
		this.blankGraphics.drawImage(this.digitsImage, -11 * (this.crabRight.score + 1), 0, Graphics.TOP | Graphics.LEFT);
		this.frameGraphics.drawImage(this.blankImage, 63, 40 + this.MENU_Y_OFFSET, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Reads bufferLength bytes of the named resource, after skipping skipLength, into rBuffer or a
	 * new array. Any exception is swallowed, so a missing resource returns the array without
	 * reading into it.
	 */
	public byte[] loadResource(
			String name,
			int bufferLength, int skipLength,
			byte[] rBuffer
	) {
		byte[] buffer = null;

		try {
			InputStream input = this.getClass().getResourceAsStream(RESOURCE_SEP + name);

			if (rBuffer == null) buffer = new byte[bufferLength];
			else buffer = rBuffer;

			if (skipLength > 0) input.skip(skipLength);

			input.read(buffer);

			input.close();
			input = null;
		} catch (Exception e) {
		}

		return buffer;
	}

	/**
	 * Selects overlay row which. It copies the row with its terminator into overlayItems, sets
	 * overlayCount to its length without the terminator, and swaps in the On labels when sound or
	 * vibration is on. Row 0 has no items, which hides the overlay. The cursor image is built on
	 * the first call that gets past the empty-row check and is kept in static fields.
	 */
	void loadOverlayItems(int which) {
		overlayCount = (byte) (overlayMenuMap[which].length - 1);
		System.arraycopy(overlayMenuMap[which], 0, overlayItems, 0, overlayMenuMap[which].length);
		if (overlayCount <= 0) return;
		// The toggle slots are 3 and 4 in the main menu and 2 and 3 in the in-game menu, matching
		// overlayMenuMap.
		if ((which == 1 || which == 4) && soundOn) overlayItems[(which == 1 ? 3 : 2)] = 3;
		if (vibrateOn) overlayItems[(which == 1 ? 4 : 3)] = 5;
		if (cursorImage != null) return;

		byte[] cursorPixelData = {
			0x00,
			0x7F,
			0x3E,
			0x1C,
			0x08
		};
		// An 8x5 one-bit image built from the five rows above and drawn at the bottom right while
		// the overlay is closed.
		cursorImage = Image.createImage(8, 5);
		cursorExt = new ExtendedImage(cursorImage);
		cursorExt.setPixels(cursorPixelData, 0, 0, 8, 5);
	}

	/**
	 * Returns true when it consumed the key. With the overlay open every key is consumed: -12 or
	 * -61 close it, -4 or -62 run the highlighted entry, and -59 and -60 move the cursor with
	 * wrap-around. With the overlay closed, -4 opens it at the first entry but returns false, so
	 * keyPressed also handles that key. With no entries it consumes nothing.
	 */
	boolean handleOverlayKey(int scancode) {
		if (overlayCount <= 0) return false;
		if (overlayOpen) {
			switch (scancode) {
			case -12:
			case -61:
				overlayOpen = false;
				break;

			case -4:
			case -62:
				runOverlayAction(overlayItems[overlayCursor]);
				break;
			case -59:
				--overlayCursor;
				if (overlayCursor < 0) overlayCursor = (byte) (overlayCount - 1);
				break;
			case -60:
				++overlayCursor;
				if (overlayCursor >= overlayCount) overlayCursor = 0;
				break;
			default:
				break;
			}

			// repaint followed by serviceRepaints draws the change before this method returns.
			repaint();
			serviceRepaints();
			return true;
		}
		if (scancode == -4) {
			overlayOpen = true;
			overlayCursor = 0;

			repaint();
			serviceRepaints();
		}
		return false;
	}

	int prevIdx, curIdx, nextIdx;

	/**
	 * While open, draws a framed box with the title and the highlighted entry inverted in the
	 * middle, with its neighbours above and below wrapping around. It also draws a Select label at
	 * the bottom right. While closed, only the cursor image is drawn in the corner. An empty row
	 * draws nothing.
	 */
	void drawOverlay(Graphics g) {
		if (overlayCount <= 0) return;

		if (overlayOpen) {
			g.setColor(0x000000);
			g.drawRect(4, 2, 91, 45);
			g.drawRect(5, 3, 91, 45);
			g.setColor(0xFFFFFF);
			g.fillRect(5, 3, 90, 44);
			g.setColor(0x000000);

			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

			g.drawString("Summer Volley", 49, 4, Graphics.TOP | Graphics.HCENTER);

			g.drawLine(4, 14, 95, 14);

			prevIdx = overlayCursor - 1;
			curIdx = overlayCursor;
			nextIdx = overlayCursor + 1;

			if (prevIdx < 0)
				prevIdx = overlayCount - 1;
			if (nextIdx >= overlayCount)
				nextIdx = 0;

			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			// With one entry all three indices are equal, so only the highlighted line is drawn;
			// with two, the other entry appears both above and below.
			if (prevIdx != curIdx || curIdx != nextIdx) {
				g.drawString(overlayLabels[overlayItems[prevIdx]], 5, 16, Graphics.TOP | Graphics.LEFT);
				g.drawString(overlayLabels[overlayItems[nextIdx]], 5, 37, Graphics.TOP | Graphics.LEFT);
			}

			g.fillRect(5, 25, 90, 11);
			g.setColor(0xFFFFFF);
			Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			g.setFont(font);
			g.drawString(overlayLabels[overlayItems[curIdx]], 5, 26, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			g.fillRect(5 + font.stringWidth(overlayLabels[overlayItems[curIdx]]), 25, 1, 11);

			g.fillRect(57, 51, 44, 13);
			g.setColor(0xFFFFFF);
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			g.setFont(font);
			g.drawString("Select", 62, 52, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			g.fillRect(62 + font.stringWidth("Select"), 52, 1, 12);

		} else if (cursorImage != null) {
			g.drawImage(cursorImage, 101, 64, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * labelIndex is an overlayLabels index, as stored in overlayMenuMap.
	 */
	void runOverlayAction(int labelIndex) {
		// Runs the action for an overlay label: start a match, open help or info, toggle sound or
		// vibration and rebuild the current menu, return to the menu (7, 10, 13), turn help pages,
		// resume, restart the level, or exit through the midlet.
		switch (labelIndex) {
		case 0:
			overlayOpen = false;

			loadOverlayItems(0);
			startNewMatch();
			System.gc();

			gameState = STATE_LEVEL_INTRO;
			break;
		case 1:
			overlayOpen = false;
			loadOverlayItems(2);
			gameState = STATE_HELP;
			break;
		case 2:
			overlayOpen = false;
			loadOverlayItems(3);
			gameState = STATE_CREDITS;
			break;
		case 3:
		case 4:
			// Toggling reloads the same row so the label reads On or Off. On the menu the tune is
			// played again, which stays silent if sound was just turned off.
			soundOn = !soundOn;
			if (gameState == STATE_MENU)
				loadOverlayItems(1);
			else
				loadOverlayItems(4);
			repaint();
			serviceRepaints();
			if (gameState == STATE_MENU) playMelody((short) 8);
			break;
		case 5:
		case 6:
			vibrateOn = !vibrateOn;

			if (gameState == STATE_MENU)
				loadOverlayItems(1);
			else
				loadOverlayItems(4);
			repaint();
			serviceRepaints();

			break;
		case 7:
		case 10:
		case 13:
			overlayOpen = false;
			loadOverlayItems(1);
			this.inputEnabled = true;
			this.gameState = STATE_MENU;
			playMelody((short) 8);
			winPixels = null;
			menuIndex = 0;
			break;
		case 8:
			overlayOpen = false;
			++menuIndex;
			// The pages wrap over the three help pages.
			if (menuIndex > 2) menuIndex = 0;
			break;
		case 9:
			overlayOpen = false;
			--menuIndex;
			if (menuIndex < 0) menuIndex = 2;
			break;
		case 11:
			overlayOpen = false;
			break;
		case 12:
			overlayOpen = false;

			// Restart replays the current level from 0:0 without recording scores, since
			// advanceLevel(true) keeps levelIndex; on even levels it also reloads the opponent
			// graphics.
			this.serveSide = true;
			crabLeft.score = 0;
			crabRight.score = 0;
			advanceLevel(true);
			startNextRally();
			this.gameState = STATE_READY;
			break;

		case 14:
			overlayOpen = false;
			// Exit hands control to the midlet's destroyApp(true).
			midlet.destroyApp(true);
			break;
		}
	}

}
