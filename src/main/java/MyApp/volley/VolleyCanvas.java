/*
 * Runs a two-crab volleyball game on a 104 by 80 pixel canvas, with the player's crab left of the
 * net and a computer-driven crab on the right. The constructor loads only the splash assets, and
 * LoadData must build the actors, images and commands before any state other than GS_SPLASH is
 * painted. Each paint call is also one simulation step: in GS_PLAYING it turns the key flags set
 * by keyPressed and keyReleased into crab speeds, runs MoveRCrab, moves everything, resolves
 * contacts through BallCollisionDetect and awards points. GameStatus is the shared state machine
 * that keyPressed and commandAction advance, and StatusChangable locks key input after a prompt
 * state is entered. Drawing goes to an off-screen ExtendedImage that is reset from a stored
 * background snapshot each frame and then blitted.
 */
package MyApp.volley;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Sprite;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class VolleyCanvas
    extends Canvas 
    implements CommandListener {
       
    public static final  boolean IsDemoVersion = false ;
    /**
     * Added to the y position of every centered prompt image and of the score row, so ExDrawScore
     * draws at 80*2/4-10 = 30.
     */
    public int PROMPT_YSHIFT = -10 ;
    /**
     * A side whose counted touches reach 4 while the other side has not touched the ball in
     * between loses the point; BallCollisionDetect resets the opponent's count on each counted
     * touch.
     */
    public static final short MAX_HITS = 4;
    /**
     * The first crab to 3 points ends the level: the left crab goes on to GS_PRAISE, the right
     * crab to GS_OVER.
     */
    public static final short WIN_SCORE = 3;
    /**
     * ScoreVS holds two entries per level, and LvImg one fewer than this, because after the last
     * level GS_NEXT shows WinImg instead of a level image.
     */
    public static final short MAX_LEVELS = 9;
    public static final short ScreenW = 104;
    public static final short ScreenH = 80;
    /**
     * Horizontal center, 52: the net's x position and also the dividing line for deciding which
     * side a grounded ball scores against.
     */
    public static final short ScreenM = ScreenW/2;
    private static final short GroundH = 10;
    private static final short BallW = 12;
    private static final short BallH = 12;
    private static final short NetW = 3;
    private static final short NetH = 32;
    public static final short CrabW = 20;
    private static final short CrabH = 12;
    
    private static final int DeltaSRadius = 0;
    private static final int SLRadius = 32 ;
    private static final short SPEED = 8;
    /**
     * Jump speed in the doubled FVy units; halved by SPEED_ADJUST it gives Vy -9, and
     * BallCollisionCrab derives its vertical speed cap of 9 from it.
     */
    private static final short JUMP_INITSPEED = -18 ;

    public static final short BALL_GRAVITY_SPEED = 1;
    public static final short CRAB_GRAVITY_SPEED = 3;
    /**
     * Divider between the FV fields and the V fields: every Vx and Vy here is computed as FVx or
     * FVy divided by 2, so the FV fields carry twice the resolution.
     */
    public static final short SPEED_ADJUST = 2;
    private static final short NETX = ScreenM ;
    /**
     * Top of the net; BallCollisionNet treats the net as the rectangle x 51 to 54, y 50 to 82.
     */
    private static final short NETY = 50 ;
    private static final short LCrabX_LEFT = 0;
    private static final short LCrabX_RIGHT = 39 ;
    private static final short LCrabY_TOP = 0;
    /**
     * 80 - 10 - 12 = 58, the crab Y when standing; BallCollisionCrab uses crab Y as the top edge
     * of its box.
     */
    private static final short LCrabY_BOTTOM = ScreenH-GroundH-CrabH; 
    private static final short RCrabX_LEFT = 65;
    private static final short RCrabX_RIGHT = ScreenW;
    private static final short RCrabX_LR = 39 ;
    /**
     * Starting x of the right crab, 84, used both at load and at every rally reset.
     */
    private static final short RCrabX_HCENTER = 84;
    private static final short RCrabY_TOP = 0;
    private static final short RCrabY_BOTTOM = ScreenH-GroundH-CrabH;
    /**
     * The ball's x limits, 6 and 98, are half a ball width inside the screen edges;
     * BallCollisionWall clamps and bounces at them.
     */
    private static final short BALLX_LEFT = BallW/2 ;
    private static final short BALLX_RIGHT = ScreenW - BallW/2 ;
    private static final short BALLY_TOP = 0 ;
    private static final short BALLY_BOTTOM = 59 ;
    
    /**
     * Help text, shown six rows per page; page 0 shows rows 0 to 5 and page 1 rows 6 to 10.
     */
    private static final String [] helpStr = {
        "The goal is to hit",
        "the ball into your",
        "opponent's field.",
        "Press 'up' or '2'",
        "to jump upward,",
        "'1' to jump left,",
        "'3' to jump right,",
        "'left' or '4' to",
        "move left,'right'",
        "or '6' to move",
        "right."
    };
    public static final int HELP_ROWS = 11;
    
    /**
     * States 0 to 7 are prompt or result screens. When keyPressed moves GameStatus into any of
     * them, StatusChangable is cleared, so further keys are ignored until it is set true again.
     */
    public static final short GS_READY = 0;
    public static final short GS_PRAISE = 1;
    public static final short GS_FOURHITS = 2;
    public static final short GS_SCORE = 3;
    public static final short GS_NEXT = 4;
    public static final short GS_OVER = 5;
    public static final short GS_ACHIEVE = 6;
    public static final short GS_BALLONGROUND = 7;
    public static final short GS_MAX = 7;
    /**
     * These states are numbered above GS_MAX so entering them never locks key input.
     */
    public static final short GS_SPLASH = 11;
    public static final short GS_PLAYING = 12;
    public static final short GS_HELP = 13;
    public static final short GS_DEMOWARN = 14 ;
    /**
     * Melody identifiers passed to PlayMusic; each selects a fixed note sequence and tempo.
     */
    public static final short SND_HIT_GND = 0;
    public static final short SND_HIT_BALL = 1;
    public static final short SND_4HITS = 2;
    public static final short SND_LOSEONE = 3;
    public static final short SND_WINONE = 4;
    public static final short SND_NEXTLEVEL = 5;
    public static final short SND_LOSEGAME = 6;
    public static final short SND_WINGAME = 7;
    public static final short SND_SPLASH = 8;

    private BrateRex sv;
    
    private Image SCrabImg,CrabImg, SceneImg, BallImg,NetImg,Ball2Img ;
        
    public Actor Ball;
    public Actor Net;
    public CrabActor LCrab;
    public CrabActor RCrab;
    /**
     * Direction flags set by keyPressed and cleared by keyReleased; the GS_PLAYING branch of paint
     * reads them each frame to set the left crab's speed.
     */
    public boolean LeftHit;
    public boolean RightHit;
    public boolean UpHit;
    public boolean LeftUpHit;
    public boolean RightUpHit;

    private Image readyImg;
    private Image wonderImg;
    private Image fieldImg;
    private Image faultImg;
    private Image hitsImg;
    private Image numImg, num2Img;
    private Image overImg;
    private Image nImg;
    private Image JumpImg, LeftImg, RightImg;
    private Image Win1Img, Win2Img, Lose1Img, Lose2Img ;

    private Image versionImg, WinImg, MenuHintImg, WarnImg;
    public Image [] LvImg;

    private Graphics ng;
    private Random rand;

    private Command exitCmd, startCmd, helpCmd, helpdoneCmd, okCmd ;
    private Command resumeCmd, restartCmd, menuCmd ;
    private Command soundonCmd, soundoffCmd, soundCmd ;
    /**
     * Painting starts on the splash screen, which draws directly to the display rather than
     * through ExScreenImg.
     */
    public short GameStatus = GS_SPLASH;
    /**
     * When true, the next InitLevelet drops the ball over the left crab; InitLevelet then flips it
     * so serves alternate.
     */
    public boolean BallSender;
    public boolean StatusChangable ;
    /**
     * FourHits latches once a side exceeds its touches in a rally so the score is only awarded
     * once; WhoGetScore is true when the left crab won the point.
     */
    public boolean FourHits, WhoGetScore ;
    public int helpIdx ;
    /**
     * Written by hideNotify and showNotify and read by keyPressed, which drops every key while it
     * is true.
     */
    public volatile boolean CmdMenuOn ;

    /**
     * Zero-based level index; the info bar and level screens show Level+1 and Level+2.
     */
    private short Level;
    /**
     * Per-level final scores, left crab at 2*i and right crab at 2*i+1; NextLevel fills them and
     * GS_ACHIEVE lists them.
     */
    public static int [] ScoreVS = new int[2*MAX_LEVELS] ;
    
    public static final String path = "/MyApp/volley/vicons/";
        
    /**
     * Position and speed of the splash crab and ball, plus the step counter, frame wait and hop
     * alternation that DrawSplash advances.
     */
    public int SCrabX, SCrabY, SBallY;
    public int SCrabXV, SCrabYV, SBallYV, SplashWait, SplashStep, SplashHop ;
    public boolean SCrabHitBall ;
    
    public Font ft ;
    public int h ;
    public Sound snd ;
    public boolean SoundOn ;
    public MelodyComposer comp ;
    
    /**
     * Ball and crab positions saved just before each playing frame's moves, so the collision code
     * can tell which side the ball came from; PlayFrame counts playing frames for the hit
     * debounce.
     */
    public int X0, Y0, LX0, LY0, RX0, RY0, PlayFrame ;

    /**
     * Off-screen frame buffer; screenbytes holds a pixel snapshot of the field image that
     * ExDrawSceneAndActors copies back before each frame.
     */
    public ExtendedImage ExScreenImg;
    public Graphics Exg;
    public byte [] screenbytes ;

    
    /**
     * Mask images in the same order as the eight pose images passed to CrabActor: stand, jump,
     * left, right, two win and two lose poses.
     */
    public static final String [] maskfiles = {
            "crab_m.png",
          "cjump_m.png",
          "cleft_m.png",
          "cright_m.png",
          "cwin1_m.png",
          "cwin2_m.png",
          "close1_m.png",
          "close2_m.png"
        };
    public Image [] MaskImgs;
    public ExtendedImage ExNum;
    /**
     * Scratch buffer sized for one 8 by 5 digit cell read from number.png.
     */
    public byte [] NumBytes;
    
    public Sprite spt;
    public GraphicObjectManager  gfx;
    /**
     * Incremented on every frame the right crab touches the ball, not only counted hits;
     * InitLevelet clears it.
     */
    public int AIHits;
    boolean LoadFinished;
    /**
     * FrameCounter rises once per paint and drives the blinking menu hint on the splash screen.
     */
    public int iLoadFinished,FrameCounter ;
     
    /**
     * Sets the splash animation to its start, the crab at x 87 and y 47 with the ball 22 pixels
     * above it, and loads only the images the splash needs.
     */
    public VolleyCanvas(BrateRex midlet) {                 
       this. sv = midlet;
       CmdMenuOn = true;
       SCrabX = 87 ;       
       SCrabY = 47;       
       SBallY = SCrabY - 22;
        SBallYV = 0 ;
        SCrabXV = -1 ;
        SCrabYV = 0 ;
        SCrabHitBall = false ;
        SplashHop = 0 ;
        SplashStep = SplashWait = 0 ;
        PlayFrame = 0 ;
        LoadFinished = false ;
        iLoadFinished = 0 ;
        try {
            screenbytes = new byte[ScreenW*ScreenH];
            rand = new Random();
            SceneImg = Image.createImage(path+"scene.png");
            SCrabImg = Image.createImage(path+"scrab.png");
            Ball2Img = Image.createImage(path+"ball.png");
            // SoundOn and comp must be set before PlayMusic, which returns early without sound and
            // uses the composer.
            SoundOn = true;
            comp = new MelodyComposer() ;
            
            PlayMusic(SND_SPLASH);
            
        }catch (Exception exception) {
           System.out.println("VolleyCanvas:" + exception.getMessage());
        }

    }

    /**
     * Loads the game assets, builds both crabs, the ball, the net sprite and the menu commands,
     * and returns false if any step throws. It must finish before play starts, because
     * InitLevelet, paint and the collision code all dereference the objects created here.
     */
    public boolean LoadData() {
        try {
                BallSender = true;   
                WhoGetScore = false;
                Level = 0 ;
                FourHits = false ;
                helpIdx = 0;
                ft = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
                    h = ft.getHeight();
                    nImg = Image.createImage(11, 15);
                    CrabImg = Image.createImage(path + "crab.png");
                    // Each repaint request gives the splash screen a chance to draw another step
                    // of the progress bar while loading continues.
                    this.repaint() ;
                    BallImg = Image.createImage(path + "volley.png");      
                    NetImg = Image.createImage(path + "net.png");
                    JumpImg = Image.createImage(path + "cjump.png"); 
                    LeftImg = Image.createImage(path + "cleft.png"); 
                    RightImg = Image.createImage(path + "cright.png"); 
                    Lose1Img = Image.createImage(path + "close1.png"); 
                    this.repaint() ;
                    Lose2Img = Image.createImage(path + "close2.png"); 
                    Win1Img = Image.createImage(path + "cwin1.png"); 
                    Win2Img = Image.createImage(path + "cwin2.png"); 
                    MenuHintImg = Image.createImage(path + "menu_sprite.png"); 
                // Both crabs share the same eight pose images and differ only in starting position
                // and horizontal bounds.
                LCrab = new CrabActor(CrabImg, JumpImg, LeftImg, RightImg, Win1Img, Win2Img, Lose1Img, Lose2Img,
                20, LCrabY_BOTTOM, LCrabX_LEFT, LCrabX_RIGHT, LCrabY_TOP, LCrabY_BOTTOM, CRAB_GRAVITY_SPEED);
                RCrab = new CrabActor(CrabImg, JumpImg, LeftImg, RightImg, Win1Img, Win2Img, Lose1Img, Lose2Img,
                RCrabX_HCENTER, RCrabY_BOTTOM, RCrabX_LEFT, RCrabX_RIGHT, RCrabY_TOP, RCrabY_BOTTOM, CRAB_GRAVITY_SPEED);
                // The ball starts at x 20, y 24 with its movement limited to the BALLX and BALLY
                // ranges.
                Ball = new Actor(BallImg, 20, 24, BALLX_LEFT, BALLX_RIGHT,
                BALLY_TOP, BALLY_BOTTOM, BALL_GRAVITY_SPEED);
                readyImg = Image.createImage(path + "ready.png");
                this.repaint() ;
                wonderImg = Image.createImage(path + "wonder.png");
                fieldImg = Image.createImage(path + "field.png");
                faultImg = Image.createImage(path + "fault.png"); 
 hitsImg = Image.createImage(path + "hits.png");
                numImg = Image.createImage(path + "number.png");
                num2Img = Image.createImage(path + "number2.png");
                this.repaint() ;
                overImg = Image.createImage(path + "over.png"); 
                                    
                versionImg = Image.createImage(path + "version.png");
                WinImg = Image.createImage(path + "win.png");
                // Level images are loaded lazily by the GS_NEXT branch of paint on first use.
                LvImg = new Image[MAX_LEVELS-1];
                // Graphics for the 11 by 15 scratch image that ExDrawScore paints each score digit
                // into.
                ng = nImg.getGraphics() ;
                snd = new Sound() ;
                MaskImgs = new Image[maskfiles.length] ;
                for (int i = 0; i < MaskImgs.length; i++) {
                    MaskImgs[i] = Image.createImage(path + maskfiles[i]);
                }
            Ball.SetSprite( Image.createImage(path+"volley_m.png") );
            spt = new Sprite( NetImg, Image.createImage(path + "net_m.png"), 1 );
            spt.setVisible(true);
            spt.setPosition(48, NETY );
            gfx = new GraphicObjectManager();
            gfx.addObject(spt);
            LCrab.SetSprite( MaskImgs[0] );
            LCrab.AddSprite(MaskImgs);
            RCrab.SetSprite( MaskImgs[0] );
            RCrab.AddSprite(MaskImgs);
            // number.png is read as a vertical strip of 8 by 5 digit cells through this
            // ExtendedImage.
            ExNum = new ExtendedImage(numImg);
            NumBytes = new byte[8*5/2];
            // Draws the field once and stores its pixels in screenbytes; every later frame starts
            // by copying these bytes back, so this must run before ExDrawSceneAndActors.
            ExScreenImg = new ExtendedImage( Image.createImage(ScreenW, ScreenH) );
            Exg = ExScreenImg.getImage().getGraphics();
            Exg.drawImage(fieldImg, 0,0, Graphics.TOP|Graphics.LEFT);
            ExScreenImg.getPixelBytes(screenbytes, 0,0, ScreenW,ScreenH);
        this.repaint() ;
        
 startCmd = new Command("Start", Command.SCREEN, 10);
        helpCmd = new Command("Help", Command.SCREEN, 20);
        exitCmd = new Command("Exit", Command.SCREEN, 40);
        helpdoneCmd = new Command("Done", Command.SCREEN, 40);
        resumeCmd = new Command("Resume", Command.SCREEN, 10);
        restartCmd = new Command("Restart", Command.SCREEN, 20);
        menuCmd = new Command("Main menu", Command.SCREEN, 50);
        soundonCmd = new Command("Sound on", Command.SCREEN, 30);
        soundoffCmd = new Command("Sound off", Command.SCREEN, 30);
        okCmd = new Command("OK", Command.SCREEN, 50);
        // Sound starts on, so the menu offers turning it off.
        soundCmd = soundoffCmd ;
            this.addCommand(startCmd);
            this.addCommand(helpCmd);
            this.addCommand(soundCmd);
            this.addCommand(exitCmd);
            this.setCommandListener(this);
            // Loading is done: keys are accepted again and showNotify will now clear CmdMenuOn.
            StatusChangable = true;
            CmdMenuOn = false;
            LoadFinished = true ;
            return true;
        } catch (Exception exception) {
            System.out.println("VolleyCanvas.LoadData:" + exception.getMessage());
            return false;
        }
    }
    
    /**
     * Resets both crabs and the ball for a new rally without touching scores or level. The ball is
     * placed 4 pixels inside the serving crab, at x 24 on the left or 80 on the right, and y 24.
     */
    public void InitLevelet() {
        System.gc();
        LCrab.X = 20;
        LCrab.Y = LCrabY_BOTTOM;
        LCrab.OnGround = true;
        LCrab.FVx = LCrab.FVy = LCrab.Vx = LCrab.Vy = LCrab.Hits = 0;       
        RCrab.X = RCrabX_HCENTER; 
        RCrab.Y = RCrabY_BOTTOM; 
        RCrab.OnGround = true;
        RCrab.FVx = RCrab.FVy = RCrab.Vx =RCrab.Vy = RCrab.Hits = 0;
        if (BallSender) {
            Ball.X = LCrab.X+4;
        } else {
            Ball.X = RCrab.X-4;
        }
        Ball.Y = 24;
        Ball.FVx = Ball.FVy = Ball.Vx = Ball.Vy = 0;       
        
        Ball.OnGround = false ;
        // Flipped after use so the next rally is served by the other crab.
        BallSender = !BallSender ;
        FourHits = false ;
        LeftHit = RightHit = UpHit = LeftUpHit = RightUpHit = false ;
        AIHits = 0 ;
        // Zeroing HitFrame and PlayFrame together means the first contact of a rally counts, since
        // HitFrame+1 is then 1 and PlayFrame is already 1 after its increment.
        LCrab.HitFrame = RCrab.HitFrame = PlayFrame = 0 ;
    }

    /**
     * Starts a whole game: clears every stored level score, returns to level 0 and gives the first
     * serve to the left crab.
     */
    public void InitLevel() {
        for (int i = 0; i < 2*MAX_LEVELS; i++) {
            ScoreVS[i] = 0 ;
            
        }

        Level = 0 ;
        BallSender = true;
        LCrab.Scores = RCrab.Scores = 0 ;
        
    }
    
    /**
     * With rest false, stores the finished level's scores into ScoreVS and advances Level; with
     * rest true, used by Restart, only scores and serve are reset.
     */
    public void NextLevel(boolean rest) {
        if (!rest) {
            ScoreVS[2*Level] = LCrab.Scores ;
            ScoreVS[2*Level+1] = RCrab.Scores ;
            Level++ ;
        }
        BallSender = true;
        LCrab.Scores = RCrab.Scores = 0 ;
        
    }

    /**
     * Renders the current state and, for GS_PLAYING, GS_BALLONGROUND and GS_FOURHITS, also
     * advances the simulation by one frame, so the game speed is the repaint rate.
     */
    public void paint(Graphics g) {
        try {
        switch( GameStatus ) {
            case GS_READY:
                // The value is discarded; the call only advances the generator that MoveRCrab
                // draws from.
                rand.nextInt() ;
                ExDrawSceneAndActors();
                Exg.drawImage(readyImg, ScreenM, (ScreenH-readyImg.getHeight())/2+PROMPT_YSHIFT, Graphics.TOP|Graphics.HCENTER);
            break ;
            case GS_PRAISE:
                rand.nextInt() ;
                ExDrawSceneAndActors();
                Exg.drawImage(wonderImg, ScreenM, ScreenH*2/4-wonderImg.getHeight()+PROMPT_YSHIFT, Graphics.TOP|Graphics.HCENTER);
                ExDrawScore();
            break ;
            case GS_SPLASH:
                rand.nextInt() ;
                DrawSplash(g) ;
            break ;
            
            case GS_BALLONGROUND:
                rand.nextInt() ;
                ExDrawSceneAndActors();
                LCrab.Move(1);
                MoveRCrab(); RCrab.Move(1);
                // After a point the ball slides with its speed cut to 5/6 each frame, for example
                // 12, 10, 8, 6, 5, 4, until integer division reaches 0.
                Ball.FVx = 5 * Ball.FVx / 6 ;
                Ball.Vx = Ball.FVx/SPEED_ADJUST ;
                Ball.Move(3) ;
                
                // Forcing every actor onto the ground lets the key handler's readiness check pass.
                LCrab.OnGround = true ;
                RCrab.OnGround = true ;
                Ball.OnGround = true ;
            break ;
            // One playing frame: set the left crab's speeds from the key flags, steer the right
            // crab, move, collide, draw, then decide whether the rally ended.
            case GS_PLAYING:
                PlayFrame++ ;
                // A jump speed is only given while grounded: -18 straight up, or -14 for a
                // diagonal jump; in the air the crab keeps its FVy.
                if (LCrab.OnGround) {
                    if (UpHit ) {
                        LCrab.FVy = JUMP_INITSPEED ;
                    } else if( LeftUpHit | RightUpHit ) {
                        LCrab.FVy = JUMP_INITSPEED + 4 ;
                    } else {
                        LCrab.FVy = 0 ;
                    }
                    LCrab.Vy = LCrab.FVy/2 ;
                }
                // Left keys win over right keys, giving FVx -8 or 8, which is Vx 4 pixels per
                // step.
                if( !LeftHit && !LeftUpHit ) {
                    if (RightHit || RightUpHit ) {
                        LCrab.FVx = SPEED ;
                    } else {
                        LCrab.FVx = 0;
                    }    
                } else {
                    LCrab.FVx = -SPEED ;
                }
                LCrab.Vx = LCrab.FVx /2 ; 
                // The right crab's FVy is cleared on the ground before MoveRCrab, which may set a
                // fresh jump speed.
                if (RCrab.OnGround) {
                    RCrab.FVy = 0 ;
                }
                RCrab.Vy = RCrab.FVy/2 ; 
                MoveRCrab();
                    
                // Positions must be saved before any Move call so BallCollisionCrab and
                // BallCollisionNet can compare the old and new ball positions.
                X0 = Ball.X ;
                Y0 = Ball.Y ;
                LX0 = LCrab.X ;
                LY0 = LCrab.Y ;
                RX0 = RCrab.X ;
                RY0 = RCrab.Y ;
                Ball.Move(0);
                LCrab.Move(2);
                RCrab.Move(2);
                // Only after a contact are both crabs rechecked against the ground, since the
                // collision code can change their vertical speed.
                if( BallCollisionDetect() ) {
                    LCrab.IfOnGround(2) ;
                    RCrab.IfOnGround(2) ;
                }
                
                Ball.IfOnGround(2) ;
                ExDrawSceneAndActors();
                // A side's count reaching MAX_HITS gives the point to the other side; this is
                // checked before the grounded-ball case, so it takes priority.
                if (!FourHits) {
                    if (LCrab.Hits >= MAX_HITS) {
                        FourHits = true;
                        RCrab.Scores++ ;
                        WhoGetScore = false ;
                    } else if (RCrab.Hits >= MAX_HITS) {
                        FourHits = true;
                        LCrab.Scores++ ;
                        WhoGetScore = true ;
                    }
                }
                if (FourHits) {
                    LCrab.Vx = 0 ;
                    GameStatus = GS_FOURHITS;
                    StatusChangable = false ;
                    PlayMusic( SND_4HITS );
                } else if (Ball.OnGround) {
                    // A ball landing at x 52 or less is on the player's side and scores for the
                    // right crab.
                    if (Ball.X<= ScreenM) {                 
                        RCrab.Scores++ ;
                        WhoGetScore = false ;
                    } else {
                        LCrab.Scores++ ;
                        WhoGetScore = true ;
                    }
                    LCrab.Vx = 0 ;
                    GameStatus = GS_BALLONGROUND;
                     PlayMusic( SND_HIT_GND );
                    StatusChangable = false ;
                }
                
                
            break ;
            case GS_FOURHITS:
                rand.nextInt() ;
                ExDrawSceneAndActors();
                Exg.drawImage(faultImg, ScreenM, ScreenH*2/4-faultImg.getHeight()+PROMPT_YSHIFT, Graphics.TOP|Graphics.HCENTER);
                Exg.drawImage(hitsImg, ScreenM, ScreenH*2/4+PROMPT_YSHIFT, Graphics.TOP|Graphics.HCENTER);
                LCrab.Move(1);
                MoveRCrab(); RCrab.Move(1);
                Ball.FVx = 5 * Ball.FVx / 6 ;
                Ball.Vx = Ball.FVx/SPEED_ADJUST ;
                Ball.Move(3) ;
                
                LCrab.OnGround = true ;
                RCrab.OnGround = true ;
                Ball.OnGround = true ;

            break;
            case GS_SCORE:
                rand.nextInt() ;
                ExDrawSceneAndActors();
                ExDrawScore();
            break ;
            case GS_NEXT:
                Exg.setColor(0xffffff) ;
                    Exg.fillRect(0, 0, ScreenW,ScreenH) ;
                Exg.setColor(0x000000) ;
                
                    // After the final level the winning picture replaces the level image; if
                    // drawing throws, text is drawn instead.
                    if (Level +1 >= MAX_LEVELS) {
                        try {
                            Exg.drawImage(WinImg, 0, 0, Graphics.TOP|Graphics.LEFT);
                        } catch (Exception exception) {
                            Exg.drawString("YOU WIN", ScreenM, ScreenH*2/4, Graphics.TOP|Graphics.HCENTER);                   
                        }
                    } else {
                        rand.nextInt() ;
                        try {
                            // The image for the next level is named with Level+2, for example
                            // l2.png after level index 0, and cached in LvImg.
                            if (LvImg[Level] == null) {
                                LvImg[Level] = Image.createImage( "/MyApp/volley/vicons/l"+(Level+2)+".png");
                            }
                            Exg.drawImage(LvImg[Level], 0, 0, Graphics.TOP|Graphics.LEFT);
                        } catch (Exception exception) {
                            Exg.drawString( "LEVEL " +(Level+2), ScreenM, ScreenH*2/4, Graphics.TOP|Graphics.HCENTER);                   
                        }
                    }
            break ;
            case GS_OVER:
                rand.nextInt() ;

                ExDrawSceneAndActors();
                    Exg.drawImage(overImg, ScreenM, ScreenH*2/4-overImg.getHeight()+PROMPT_YSHIFT, Graphics.TOP|Graphics.HCENTER);
                ExDrawScore();
            break ;
            case GS_ACHIEVE:
                rand.nextInt() ;
                Exg.setFont(ft) ;
                Exg.setColor(0xffffff) ;
                    Exg.fillRect(0, 0, ScreenW,ScreenH) ;
                    Exg.setColor(0x000000) ;
                    Exg.drawString("ACHIEVEMENTS", ScreenM, 1, Graphics.TOP|Graphics.HCENTER);
                    // Each row shows two levels at x 20 and x 60; the loop also increments i in
                    // its body, so nine levels fill four full rows and one half row.
                    int y = 17, x = 20;
                    // two levels per row
                    for (int i = 0; i < MAX_LEVELS; i++) {

                        // Prints left score, colon, right score for level i.
                        Exg.drawString(ScoreVS[2*i] + ":" + ScoreVS[2*i+1], x, y, Graphics.TOP|Graphics.LEFT) ;                    
                        if (++i >= MAX_LEVELS) break;
                        Exg.drawString(ScoreVS[2*i] + ":" + ScoreVS[2*i+1], x+2*CrabW, y, Graphics.TOP|Graphics.LEFT) ;                    
                        y += h + 3;
                    }
            break ;

            case GS_HELP:

                rand.nextInt() ;
                
            Exg.setFont(ft) ;
                Exg.setColor( 0xffffff );
                Exg.fillRect(0, 0, ScreenW,ScreenH);
            Exg.setColor(0x000000) ;
            // Pages 0 and 1 show help text and page 2 shows the version image; keyPressed cycles
            // helpIdx through these.
            if (helpIdx < 2) {
                Exg.drawString("HELP", ScreenM, 1, Graphics.TOP|Graphics.HCENTER);
                    int rowY = 13;
                    int h_step = h;
                for (int i=0; i<6;++i){
                    // The second page has only five rows, so row index 11 is skipped.
                    if( (helpIdx*6+i)<HELP_ROWS )
                    Exg.drawString(helpStr[helpIdx*6+i], 6, rowY, Graphics.TOP|Graphics.LEFT) ;
                    rowY += h_step;
                }
            } else {
                    Exg.drawImage(versionImg, ScreenM, (ScreenH - versionImg.getHeight())/2, Graphics.TOP|Graphics.HCENTER);
            }
            break;



        }
        // Every state except the splash drew into ExScreenImg, which is copied to the display
        // here.
        if(GameStatus!=GS_SPLASH) {
                    ExScreenImg.blitToScreen(0, 0);
            if (GameStatus==GS_DEMOWARN) {
                    g.drawImage(WarnImg, 2, 12, Graphics.TOP|Graphics.LEFT);
            }
        }
        // Incremented even after an exception so the splash hint keeps blinking.
        FrameCounter++ ;
            
          } catch (Exception e) {
            System.out.println( e.getMessage() ) ;
          } 
    }
    
    /**
     * Handles soft keys first, then uses the key as a confirm or a move depending on GameStatus.
     * Once a move into a prompt state happens, input locks until StatusChangable is set again.
     */
    protected void keyPressed(int KeyCode) {
        short previousStatus = GameStatus;
        // Key code -11 is ignored in every state.
        if (KeyCode==-11) {
            return;
        }
        // While the canvas is hidden or still loading, no key has any effect.
        if (CmdMenuOn) {
            return;
        } else if (KeyCode==-12) {
            if (GameStatus == GS_SPLASH) {
                commandAction(exitCmd, this);
            } else if (GameStatus == GS_HELP) {
                commandAction(helpdoneCmd, this);
            } else if (GameStatus == GS_NEXT) {
                // The level screen had all commands removed, so the main menu ones are put back
                // here.
                AddAllCmds();
                StatusChangable = true;
                GameStatus = GS_SPLASH;
                PlayMusic( SND_SPLASH );
            } else {
                commandAction(menuCmd, this);
            }
            return;
        }
        // States 0 to 7 lock input on entry; every key except -12 is dropped until the flag is set
        // again.
        if (!StatusChangable ) {
            return;
        }

        switch (GameStatus) {
            case GS_READY:
                // Any key starts the rally. A direction key also sets its flag and clears the
                // opposite ones, so the left crab never gets contradictory input.
                if (KeyCode==KEY_NUM2 || KeyCode==this.getKeyCode(Canvas.UP) || KeyCode==this.getKeyCode(Canvas.DOWN)) {
                    // Starting the rally with an up key makes the crab jump on the first playing
                    // frame.
                    UpHit = true;
                } else if (KeyCode==KEY_NUM4 || KeyCode==this.getKeyCode(Canvas.LEFT)) {
                    LeftHit = true;
                    RightHit = RightUpHit = false;
                } else if (KeyCode==KEY_NUM6 || KeyCode==this.getKeyCode(Canvas.RIGHT)) {
                    RightHit = true;
                    LeftHit = LeftUpHit = false;
                } else if (KeyCode == KEY_NUM1) {
                    LeftUpHit = true;
                    RightHit = RightUpHit = false;
                } else if (KeyCode == KEY_NUM3) {
                    RightUpHit = true;
                    LeftHit = LeftUpHit = false;
                }
                GameStatus = GS_PLAYING;
            break; 
            // The next screen appears only once the ball and both crabs are on the ground; a crab
            // reaching WIN_SCORE ends the level, otherwise the score screen shows with a win or
            // lose tune.
            case GS_FOURHITS:
                    if( Ball.OnGround && LCrab.OnGround && RCrab.OnGround && StatusChangable ) {
                    if (RCrab.Scores >= WIN_SCORE) {
                        GameStatus = GS_OVER;
                        PlayMusic( SND_LOSEGAME );
                    } else if (LCrab.Scores >= WIN_SCORE) {
                        GameStatus = GS_PRAISE;
                        PlayMusic( SND_WINGAME );
                    } else {
                        GameStatus = GS_SCORE;
                        if (WhoGetScore) PlayMusic( SND_WINONE );
                        else PlayMusic( SND_LOSEONE );
                    }
                }
            break;
            case GS_BALLONGROUND:
                    if( LCrab.OnGround && RCrab.OnGround && StatusChangable ) {
                    if (RCrab.Scores >= WIN_SCORE) {
                        GameStatus = GS_OVER;
                        PlayMusic( SND_LOSEGAME );
                    } else if (LCrab.Scores >= WIN_SCORE) {
                        GameStatus = GS_PRAISE;
                        PlayMusic( SND_WINGAME );
                    } else {
                        GameStatus = GS_SCORE;
                        if (WhoGetScore) PlayMusic( SND_WINONE );
                        else PlayMusic( SND_LOSEONE );
                    }
                }
            break;
            // Any key after the score screen serves the next rally.
            case GS_SCORE:
                InitLevelet();
                GameStatus = GS_READY;
            break;
            // Saves the level result and advances; after the last level the achievements list is
            // shown instead of another rally.
            case GS_NEXT:
                NextLevel(false);
                if( Level >= MAX_LEVELS ) {
                    GameStatus = GS_ACHIEVE;
                } else {
                    InitLevelet();
                    RemoveAllCmds(false) ;
                    GameStatus = GS_READY;
                }
            break;
            // A lost level is still recorded in ScoreVS before the achievements list appears, and
            // the commands stay removed.
            case GS_OVER:
                RemoveAllCmds(true) ;
                NextLevel(false);
                GameStatus = GS_ACHIEVE;
            break;
            // Back to the splash with the main menu commands restored.
            case GS_ACHIEVE:
                AddAllCmds();
                GameStatus = GS_SPLASH;
            break;
            // A won level hides all commands and shows the next level screen.
            case GS_PRAISE:
                RemoveAllCmds(true) ;
                GameStatus = GS_NEXT;
                PlayMusic( SND_NEXTLEVEL );
            break;
            case GS_SPLASH:
                commandAction(startCmd, this);
            break;
            // Same flag rules as GS_READY: each direction clears the opposite direction flags so
            // the crab never gets contradictory input.
            case GS_PLAYING:
                if( KeyCode==KEY_NUM2 || KeyCode==this.getKeyCode(Canvas.UP) || KeyCode==this.getKeyCode(Canvas.DOWN) ) {
                    UpHit = true;
                } else if (KeyCode==KEY_NUM4 || KeyCode==this.getKeyCode(Canvas.LEFT)) {
                    LeftHit = true;
                    RightHit = RightUpHit = false;
                } else if (KeyCode==KEY_NUM6 || KeyCode==this.getKeyCode(Canvas.RIGHT)) {
                    RightHit = true;
                    LeftHit = LeftUpHit = false;
                } else if (KeyCode==KEY_NUM1) {
                    LeftUpHit = true;
                    RightUpHit = RightHit = false;
                } else if( KeyCode==KEY_NUM3 ) {
                    RightUpHit = true;
                    LeftUpHit = LeftHit = false;
                }

            break;
            // Cycles help pages 0, 1, 2, then back to 0.
            case GS_HELP:
                if (++helpIdx > 2)
                helpIdx = 0;
            break;    
        }
                // Only a change into a state numbered 0 to 7 locks input; moves into playing,
                // splash or help states do not.
                if (GameStatus != previousStatus
                        && GameStatus <= GS_MAX  ) {
	                StatusChangable = false;
        }
    }
    
    /**
     * Clears the flag for the released key during play only; flags left set in other states are
     * cleared by InitLevelet at the next rally.
     */
    protected void keyReleased(int KeyCode) {
        if (GameStatus != GS_PLAYING) {
            return ;
        }
        if (KeyCode==KEY_NUM2 || KeyCode==this.getKeyCode(Canvas.UP) || KeyCode==this.getKeyCode(Canvas.DOWN)) {
            UpHit = false ;
        } else if (KeyCode==KEY_NUM4 || KeyCode==this.getKeyCode(Canvas.LEFT)) {
            LeftHit = false ;
        } else if( KeyCode==KEY_NUM6 || KeyCode==this.getKeyCode(Canvas.RIGHT) ) {
            RightHit = false ;
        } else if( KeyCode==KEY_NUM1 ) {
            LeftUpHit = false ;
        } else if (KeyCode==KEY_NUM3) {
            RightUpHit = false ;
        }
        this.repaint() ;
    }

    protected void keyRepeated(int KeyCode) {
    }

    protected void pointerDragged(int X, int Y) {
    }

    protected void pointerPressed(int X, int Y) {
    }

    protected void pointerReleased(int X, int Y) {
    }
 
    public boolean BallCollisionDetect() {
        // The left crab is only tested when the ball is within 16 pixels, half a ball plus half a
        // crab, of that crab's right bound.
        if (Ball.X <= LCrab.XRight + BallW/2 + CrabW/2 && BallCollisionCrab(LCrab, 1)) {
            // a touch in consecutive frames counts as one hit
            if (LCrab.HitFrame+1 != PlayFrame){
                // A counted touch resets the opponent's count, so MAX_HITS counts touches by one
                // side in a row.
                LCrab.Hits++;
                LCrab.HitFrame= PlayFrame;
                RCrab.Hits = 0 ;
            }
            return true;
        }
        if (Ball.X >= RCrab.XLeft - BallW/2 - CrabW/2 && BallCollisionCrab(RCrab, 2)) {
            // Same debounce as the left crab, using the right crab's HitFrame.
            if (RCrab.HitFrame+1 != PlayFrame){
                RCrab.Hits++;
                RCrab.HitFrame = PlayFrame;
                LCrab.Hits = 0 ;
            }
            // Counted on every contact frame, including those the debounce ignores.
            AIHits++;
            return true;
        }
        // If no crab touched the ball, the walls are checked and then the net; any hit returns
        // true so paint rechecks the crabs' ground state.
        if (!BallCollisionWall()) {
            if (BallCollisionNet()) return true ;
            else return false;
        }
        return true ;
    }

    /**
     * Keeps the ball inside x 6 to 98. On a hit it moves the ball 1 pixel back inside, reverses
     * and scales its speed by 2/3, and if that leaves Vx at 0 it sets FVx to 4 pointing away from
     * the wall.
     */
    public boolean BallCollisionWall() {
        boolean HitWall = false;
        int x = 0;
        if (Ball.X <= BALLX_LEFT) {
            Ball.X = BALLX_LEFT + 1;
            x = 4;
            HitWall = true;
        } else if (Ball.X >=BALLX_RIGHT) {
            Ball.X = BALLX_RIGHT - 1;
            x = -4;
            HitWall = true;
        }      
        if (HitWall) {
            // For example FVx -9 becomes 6 with Vx 3; FVx -2 becomes 1, Vx 0, so FVx is forced to
            // 4 with Vx 2.
            Ball.FVx = -(2 * Ball.FVx) / 3 ;
            Ball.Vx = Ball.FVx/SPEED_ADJUST ;
            if (Ball.Vx == 0) {
                Ball.FVx = x ;
                Ball.Vx = Ball.FVx/SPEED_ADJUST ;
            }
        } 
        return HitWall ;
    }

    /**
     * Bounces the ball off the net rectangle, x 51 to 54 and y 50 to 82. It returns true on
     * overlap, or when the ball crossed x 52 between frames below the net top during play.
     */
    public boolean BallCollisionNet() {
        final int lxNet1 = NETX - NetW/2, lxNet2 = lxNet1+NetW ;
        final int lYNet1 = NETY, lYNet2 = lYNet1+NetH;
        int x1 = Ball.X - BallW/2 ;
        int xR = x1 + BallW ;
        int y1 = Ball.Y - BallH/2 ;
        int yB = y1 + BallH ;
        int y = Ball.FVy ;
        // lx and ly are the ball's previous offsets from the net center and net top; their signs
        // tell which side and height the ball came from.
        final int lx = X0-NETX ;
        final int ly = Y0-lYNet1 ;

        // True when the ball's box and the net rectangle do not overlap this frame.
        if (x1 - lxNet2 >= 0 || lxNet1 - xR >= 0 || y1 - lYNet2 >= 0 || lYNet1 - yB >= 0) {
            // no overlap now: only a hit if the ball passed through the net since the last frame
            int x = Ball.X - NETX ;
            int yNow = Ball.Y - lYNet1 ;
            // lx*x >= 0 means the ball stayed on one side of x 52; ly and yNow both at or below 0
            // mean it stayed at or above the net top. Either way, or outside play, there is no
            // hit.
            if (lx*x >= 0 || ly <= 0 && yNow <= 0 || GameStatus != GS_PLAYING) {
                return false;
            }
        }
        // The ball is put back against the side it came from: x 46 from the left, x 59 from the
        // right.
        if (lx<0) Ball.X = lxNet1 - BallW/2 + 1 ;
        else if (lx>0) Ball.X = lxNet2 + BallW/2 - 1 ;
        // Reverse and scale by 2/3, then force the sign to point back toward lx's side. For
        // example FVx 9 with lx -3 gives -6 and Vx -3.
        Ball.FVx = -(2 * Ball.FVx) / 3;
        if (Ball.FVx * lx < 0) {
            Ball.FVx = -Ball.FVx ;
        }
        Ball.Vx = Ball.FVx/SPEED_ADJUST ;
        // A bounce too weak to move, with FVx under 2 in size, is replaced by a speed of 4 toward
        // the side of arrival.
        if (Ball.Vx == 0) {
            Ball.FVx = (lx<=0) ? -4:4 ;
            Ball.Vx = Ball.FVx/SPEED_ADJUST ;
        }
        // A ball whose bottom is at or above y 56 is treated as hitting the net top and also
        // bounces vertically, with its FVy reversed and scaled by 2/3.
        if (yB <= lYNet1+BallH/2) {
            Ball.FVy = -(2 * Ball.FVy) / 3;
            Ball.Vy = -Ball.FVy/SPEED_ADJUST ;
            if (Ball.Vy == 0) {
                Ball.FVy = (ly<=0) ? -6:6 ;
            }
            // A ball that was rising keeps rising: for example FVy -6 becomes 4 and is flipped
            // back to -4, while a falling FVy 6 becomes -4.
            if (y<0 && Ball.FVy>0) {
                    Ball.FVy = -Ball.FVy ;
            }
            Ball.Vy = Ball.FVy/SPEED_ADJUST ;
        } 
        return true ;
    }
    
    /**
     * Tests the ball against one crab's box and, on contact, computes the ball's new speed, moves
     * it clear of the crab and gives the crab a small downward push. It returns true only on
     * contact; idx is not read.
     */
    public boolean BallCollisionCrab(final CrabActor actor, final int idx) {
        boolean HitSth = false;
        // The crab box spans X-10 to X+10 horizontally and Y to Y+12 vertically; the ball box is
        // centered on Ball.X, Ball.Y.
        int x1 = actor.X - CrabW/2, xR = x1 + CrabW, y1 = actor.Y , yB = y1 + CrabH, YH = 0 ;
        int x1B = 0 + Ball.X - BallW/2, xRB = x1B + BallW, y1B = Ball.Y - BallH/2-YH, yBB = y1B + BallH ;
        // The ball box is stretched by its vertical step in the direction of travel so a fast ball
        // cannot pass through the crab in one frame.
        if (Ball.Vy > 0) {
            yBB += Ball.Vy ;
        } else {
            y1B += Ball.Vy ;
        }
        // A grounded ball or a rally already lost to MAX_HITS produces no contacts.
        if (!Ball.OnGround && !FourHits ) {
            final int lx=X0-actor.X, ly = Y0-actor.Y ;
            // The four tests are the usual axis-aligned overlap test: the boxes overlap unless one
            // lies fully left, right, above or below the other.
            if ( !(x1B - xR >=0) && !(x1 - xRB >=0) && !(y1B - yB >=0) && !(y1 - yBB >=0) 
            
            ) {

                final int BASE_VX = 12;
                        // The new FVx adds the ball's previous offset from the crab center to its
                        // speed and a third of the crab's, scales by 5/6 and clamps to 12. For
                        // example lx 6, FVx 3 and crab FVx 6 give 11, then 9, so Vx 4.
                        Ball.FVx = lx + Ball.FVx + actor.FVx/3 ;
                        Ball.FVx = 5 * Ball.FVx / 6 ;
                        // The crab loses half its horizontal speed on contact.
                        actor.FVx = 1*actor.FVx / SPEED_ADJUST ;
                        actor.Vx = actor.Vx/SPEED_ADJUST ;
                        if (Math.abs(Ball.FVx) > BASE_VX) {
                            Ball.FVx = (Ball.FVx > 0) ? BASE_VX : -BASE_VX;
                        }
                        Ball.Vx = Ball.FVx/SPEED_ADJUST ;
                    // The new FVy is (3 times crab FVy minus 3 times ball FVy) / 5, clamped to a
                    // size of 6 to 9. For example a jumping crab at -18 and a ball at 4 give -66/5
                    // = -13, clamped to -9.
                    Ball.FVy = 3 * actor.FVy - 3 * Ball.FVy ; 
                    Ball.FVy = Ball.FVy / 5 ;
                    final int MAX_VY = 5 * Math.abs(JUMP_INITSPEED)/10 ;
                    final int FV2Y = 6;
                    if (Math.abs(Ball.FVy) > MAX_VY ) {
                        Ball.FVy = (Ball.FVy > 0) ? MAX_VY : -MAX_VY;
                    } else if (Math.abs(Ball.FVy) < FV2Y ) {
                        Ball.FVy = (Ball.FVy >= 0) ? FV2Y : -FV2Y;
                    }
                    // The sign is then forced away from the crab: a ball that was above the crab,
                    // ly below 0, always leaves upward.
                    if (Ball.FVy * ly < 0) {
                        Ball.FVy = -Ball.FVy ;
                    }
                    Ball.Vy = Ball.FVy/SPEED_ADJUST ;
                    // The ball is placed 13 pixels above the crab's top or one pixel below its
                    // box, matching its new direction.
                    if (Ball.FVy <=0) {
                        Ball.Y = y1 - BallH - 1;
                    } else {
                        Ball.Y = yB + 1;
                    }
                    // A weak bounce of size 6 or less pushes the crab down with FVy 4, a stronger
                    // one with FVy 2.
                    if (Math.abs(Ball.FVy) <= FV2Y ) {
                        actor.FVy = 4 ;
                        actor.Vy = actor.FVy/SPEED_ADJUST ;
                    } else {
                        actor.FVy = 2 ;
                        actor.Vy = actor.FVy/SPEED_ADJUST ;
                    }
                    HitSth = true ;
                    // x and y are the ball's offset from the crab after placement, and they select
                    // the edge adjustment below.
                    final int x = Ball.X - actor.X + 0;
                    final int y = Ball.Y - actor.Y + YH;
                    final int x_ = Math.abs(x), y_ = Math.abs(y);
                    // nudge the ball off the crab's edge
                    if (x_ < (CrabW+BallW)/2 && x_ > 5) {
                        // Applies when the horizontal offset is between 6 and 15 pixels: the ball
                        // moves 2 pixels vertically, never reaching the ball's bottom limit.
                        if (y > 0) {
                            Ball.Y = Ball.Y-2*1 ;
                        } else {
                            Ball.Y = Ball.Y+2*1 ;
                            if (Ball.Y >= Ball.YBottom) {
                                Ball.Y = Ball.YBottom-1;
                            }
                        }
                    } else if (y_ < CrabH && y_ > 3) {
                        // Applies when the vertical offset is between 4 and 11 pixels: the ball
                        // moves 3 pixels horizontally.
                        if (x > 0) {
                            Ball.X = Ball.X-3*1 ;
                        } else {
                            Ball.X = Ball.X+3*1 ;
                        }
                    }
                    // BallCollisionDetect updates actor.HitFrame only after this returns, so here
                    // it still holds the last counted frame. The sound plays only for contacts that
                    // count as a new hit.
                    if (SoundOn  && (actor.HitFrame+1 != PlayFrame) )
                    PlayMusic( SND_HIT_BALL );
                    // Returns here so HitSth is only used for the no-contact result.
                    return true;
                
        }
        }
        return HitSth;
    }

    /**
     * Steers the right crab each frame. Each level pair shares a chase rule: aim at the ball's
     * position plus two thirds of its step and a level-specific offset, add random jitter, then
     * blend the target into FVx. It may also start a jump, clamps FVx to 8 and derives Vx and Vy.
     */
    public void MoveRCrab() {
        int x = 0, y = 0 ;
        // Levels come in pairs sharing one chase routine; the even level first
        // applies its own stricter retreat check and then falls through.
        switch( Level ) {
        // While the ball is far on the player's side moving right, or anywhere left of the net
        // moving left, the crab eases its FVx to 2/3 and returns early, leaving Vx and Vy
        // unchanged.
        case 0:
            if (Ball.X < 64 && Ball.FVx>0 || Ball.X < NETX && Ball.FVx<0 ) {
                RCrab.FVx = 2 * RCrab.FVx / 3 ;
                return;
            }
        case 1:
            if (Ball.X < 58 && Ball.FVx>0 || Ball.X < NETX && Ball.FVx<0 ) {
                RCrab.FVx = 2 * RCrab.FVx / 3 ;
                return;
            }
            // The target is 16 pixels right of the predicted ball, so the crab stands to its
            // right; rand.nextInt()%11 ranges from -10 to 10, so the jitter is -15 to 5.
            x = Ball.X + 2*Ball.Vx/3 - RCrab.X + 16 ;
            y = Ball.Y + 2*Ball.Vy/3 - RCrab.Y ;
            x += rand.nextInt()%11 - 5 ;
            y += rand.nextInt()%11 - 5 ;
            // A weighted average: FVx 4 and target 20 give (12+20)/4 = 8.
            RCrab.FVx = (3*RCrab.FVx + x) / 4 ;
            break;
        // The retreat threshold moves left as levels rise, 64, 58, 52, 46, 40 and so on, so harder
        // levels start chasing earlier.
        case 2:
            if (Ball.X < NETX && Ball.FVx>0 || Ball.X < NETX && Ball.FVx<0 ) {
                RCrab.FVx = 2 * RCrab.FVx / 3 ;
                return;
            }
        case 3:
            if (Ball.X < 46 && Ball.FVx>0 || Ball.X < NETX && Ball.FVx<0 ) {
                RCrab.FVx = 2 * RCrab.FVx / 3 ;
                return;
            }
            // Offset 8 and jitter -12 to 4, blended as four parts old speed to one part target.
            x = Ball.X + 2*Ball.Vx/3 - RCrab.X + 8 ;
            y = Ball.Y + 2*Ball.Vy/3 - RCrab.Y ;
            x += rand.nextInt()%9 - 4 ;
            y += rand.nextInt()%9 - 4 ;
            RCrab.FVx = (4*RCrab.FVx + x) / 5 ;
            break;
        case 4:
            if (Ball.X < 40 && Ball.FVx>0 || Ball.X < NETX && Ball.FVx<0 ) {
                RCrab.FVx = 2 * RCrab.FVx / 3 ;
                return;
            }
        case 5:
            if (Ball.X < 28 && Ball.FVx>0 || Ball.X < NETX && Ball.FVx<0 ) {
                RCrab.FVx = 2 * RCrab.FVx / 3 ;
                return;
            }
            // Offset 12 and jitter -9 to 3, blended as three parts old speed to one part target.
            x = Ball.X + 2*Ball.Vx/3 - RCrab.X + 12 ;
            y = Ball.Y + 2*Ball.Vy/3 - RCrab.Y ;
            x += rand.nextInt()%7 - 3 ;
            y += rand.nextInt()%7 - 3 ;
            RCrab.FVx = (3*RCrab.FVx + x) / 4 ;
            break;
        case 6:
            if (Ball.X < 16 && Ball.FVx>0 || Ball.X < NETX && Ball.FVx<0 ) {
                RCrab.FVx = 2 * RCrab.FVx / 3 ;
                return;
            }
        case 7:
            if (Ball.X < 4 && Ball.FVx>0 || Ball.X < NETX && Ball.FVx<0 ) {
                RCrab.FVx = 2 * RCrab.FVx / 3 ;
                return;
            }
            // Offset 8 and jitter -6 to 2, with the target weighted more: two parts old speed to
            // one part target.
            x = Ball.X + 2*Ball.Vx/3 - RCrab.X + 8 ;
            y = Ball.Y + 2*Ball.Vy/3 - RCrab.Y ;
            x += rand.nextInt()%5 - 2 ;
            y += rand.nextInt()%5 - 2 ;
            RCrab.FVx = (2*RCrab.FVx + x) / 3 ;
            break;
        case 8:
            // Level 8 also retreats whenever the ball is within 12 pixels of the left wall,
            // whatever its direction.
            if (Ball.X < 12 || Ball.FVx<0 && Ball.X < NETX) {
                RCrab.FVx = 2 * RCrab.FVx / 3 ;
                return;
            }
        case 9:
            if (Ball.X < NETX && Ball.FVx<0 ) {
                RCrab.FVx = 2 * RCrab.FVx / 3 ;
                return;
            }
            // The hardest rule: offset 12, jitter -3 to 1, and an even blend of old speed and
            // target.
            x = Ball.X + 2*Ball.Vx/3 - RCrab.X + 12 ;
            y = Ball.Y + 2*Ball.Vy/3 - RCrab.Y ;
            x += rand.nextInt()%3 - 1 ;
            y += rand.nextInt()%3 - 1 ;
            RCrab.FVx = (RCrab.FVx + x) / 2 ;
            break;
        }
        // The crab jumps when grounded and the ball is airborne, in play, and within 24 pixels on
        // both axes: a low jump of -13 while running faster than Vx 2, otherwise a full -18.
        if (RCrab.OnGround && !Ball.OnGround && !FourHits && Math.abs(x) < 24 && Math.abs(y) < 24) {
            RCrab.FVy = (Math.abs(RCrab.Vx) > 2 ? -13 : -18);
        }
        if (RCrab.FVx > SPEED ) {
            RCrab.FVx = SPEED ;
        } else if ( RCrab.FVx < -SPEED ) {
            RCrab.FVx = -SPEED ;
        }
        RCrab.Vx = RCrab.FVx/SPEED_ADJUST ;
        RCrab.Vy = RCrab.FVy/SPEED_ADJUST ;
        // Once the rally has ended the crab stops horizontally.
        if (Ball.OnGround || FourHits) {
            RCrab.Vx = RCrab.FVx = 0 ;
        }
    }

    /**
     * Builds one frame in ExScreenImg: background bytes, crabs, info bar, ball, then the net
     * sprite last so it covers anything passing behind it.
     */
    public void ExDrawSceneAndActors() {        
        
        ExScreenImg.setPixels(screenbytes, 0,0, ScreenW,ScreenH);
        // On the score, praise and game over screens the crabs show win or lose poses; WhoGetScore
        // true gives the left crab the win pose.
        if( GameStatus!=GS_SCORE && GameStatus!=GS_PRAISE && GameStatus!=GS_OVER ) {
            LCrab.ExDraw(ExScreenImg);
            RCrab.ExDraw(ExScreenImg);
        } else {
        	    LCrab.ExDrawWinOrLose(ExScreenImg, WhoGetScore );
                RCrab.ExDrawWinOrLose(ExScreenImg, !WhoGetScore);
        }
        ExDrawInfoBar();
        Ball.ExDraw(ExScreenImg);
            gfx.paint(ExScreenImg, 0,0 );
    }

    /**
     * Handles menu commands. Each branch swaps the visible command set to match the screen it
     * enters, so the add and remove pairs must stay consistent with RemoveAllCmds and AddAllCmds.
     */
    public void commandAction(final Command command, final Displayable disp) {
        System.gc();
    // Start replaces Start and Help with the in-game commands, resets the whole game and the first
    // rally, and waits for a key in GS_READY.
    if (command == startCmd) {
        this.removeCommand(startCmd);
        this.removeCommand(helpCmd);
        this.addCommand(resumeCmd);
        this.addCommand(restartCmd);
        this.addCommand(menuCmd);
        StatusChangable = false;
        InitLevel() ;
        InitLevelet() ;
        System.gc();
        GameStatus = GS_READY;   
    }  else if (command == helpCmd) {
        this.removeCommand(startCmd);
        this.removeCommand(helpCmd);
        this.removeCommand(soundCmd);
        this.removeCommand(exitCmd);
        this.addCommand(helpdoneCmd);
        GameStatus = GS_HELP;
    } else if (command == restartCmd) {
        BallSender = true;
        LCrab.Scores = 0 ;
        RCrab.Scores = 0 ;
        StatusChangable = false;
        NextLevel(true);
        InitLevelet() ;
        GameStatus = GS_READY;  
    } else if (command == menuCmd ||  command == okCmd) {
        // Adding the in-game set and then removing three of its commands leaves Sound and Exit
        // present, which the level-end screens had removed.
        RemoveAllCmds(false) ;
        this.removeCommand(resumeCmd);
        this.removeCommand(restartCmd);
        this.removeCommand(menuCmd);
        this.removeCommand(okCmd);
        this.addCommand(startCmd);
        this.addCommand(helpCmd);
        StatusChangable = true;
        GameStatus = GS_SPLASH;
        PlayMusic( SND_SPLASH );
    } else if (command == helpdoneCmd) {
        this.removeCommand(helpdoneCmd);
        this.addCommand(startCmd);
        this.addCommand(helpCmd);
        this.addCommand(soundCmd);
        this.addCommand(exitCmd);
        GameStatus = GS_SPLASH;
        PlayMusic( SND_SPLASH );
        helpIdx = 0;
    } else if (command == soundCmd) {
        // The old command must be removed before soundCmd is switched, otherwise the wrong label
        // would stay on screen.
        this.removeCommand(soundCmd) ;
            SoundOn = !SoundOn ;
            if (SoundOn) soundCmd = soundoffCmd ;
            else soundCmd = soundonCmd ; 
            this.addCommand(soundCmd) ;
            if (GameStatus == GS_SPLASH) {
                PlayMusic( SND_SPLASH );
            }
    } else if (command == exitCmd) {
        sv.destroyApp(true);
    }
    }
    
    /**
     * remove true removes the in-game commands; false adds them.
     */
    public void RemoveAllCmds(boolean remove) {
        // Called with true when a level ends, so no command can interrupt the level and
        // achievement screens.
        if (remove) {   this.removeCommand(resumeCmd);
            this.removeCommand(restartCmd);
        this.removeCommand(menuCmd);
        this.removeCommand(soundCmd);
        this.removeCommand(exitCmd) ;
    } else  {
            this.addCommand(resumeCmd);
            this.addCommand(restartCmd);
            this.addCommand(menuCmd);
            this.addCommand(soundCmd);
            this.addCommand(exitCmd) ;
        }
    }
    
    /**
     * Restores the main menu command set used on the splash screen.
     */
    public void AddAllCmds() {
            this.addCommand(startCmd);
            this.addCommand(helpCmd);
            this.addCommand(soundCmd);
            this.addCommand(exitCmd);
    }
    
    /**
     * Any time the canvas is hidden, keys are blocked.
     */
    protected void hideNotify() {
    this.CmdMenuOn = true ;
    }

    /**
     * On return, keys are allowed again only if loading has completed.
     */
    protected void showNotify() {
    this.CmdMenuOn = !LoadFinished ;
    }
    
    private int LoadProg = 0;
    /**
     * Each call widens the bar at (55, 54) by 5 pixels; nothing clears it in between, so it grows
     * across successive paints.
     */
    public void DrawLoadProg(Graphics g) {
        
        LoadProg += 5 ;
        g.fillRect(55, 54, LoadProg, 2);
    }
    
    /**
     * Before loading completes, the first call draws the splash scene and sets LoadProg to 5, and
     * later calls draw only the progress bar. After loading, each call redraws the scene, covers
     * the bar area with a white rectangle, draws the animated ball and crab, blinks the menu hint
     * and advances the animation one step.
     */
    public void DrawSplash(Graphics g) {
        if (!LoadFinished) {
            if (LoadProg > 0) {
                DrawLoadProg(g);
                return;
            }
        }
        g.drawImage(SceneImg,0, 0, Graphics.TOP|Graphics.LEFT);

        if (LoadFinished) {
            g.setColor(0x00ffffff);
            g.fillRect(20, 52, 66, 6);
        }
        g.drawImage(Ball2Img, 37, SBallY, Graphics.TOP|Graphics.LEFT);
        g.drawImage(SCrabImg, SCrabX, SCrabY, Graphics.TOP|Graphics.LEFT);
        if (!LoadFinished) {
            if (LoadProg==0) {
            LoadProg = 5 ;
            return;
        }
        }
// Bit 3 of the frame counter shows the hint for 8 frames and hides it for 8.
if ( (FrameCounter & 8)==0 ) {
        g.drawImage(MenuHintImg, 77, 67, Graphics.TOP|Graphics.LEFT);
}
        // SplashStep drives the splash loop. States 0 and 1 walk the crab right to 87 and left to
        // 35, one pixel every two frames. State 2 waits 8 frames, 3 to 5 wiggle, and 6 starts a
        // jump. State 7 is the flight, where the crab knocks the ball up once it rises to Y 39.
        // SplashHop alternates a small and a big hop. After the big one the ball falls and settles through
        // -7 to -1, and the walk restarts.
        switch(SplashStep) {
        // The ball falls with gravity 2 per frame until it passes y 25, then bounces through y 29,
        // 22, 27 and 25 before resting.
        case -7:
            SBallY += SBallYV ;
            SBallYV += 2 ;
            if (SBallY > 25) {
                SBallY = 29;
                SplashStep = -6;

            }
            break;
        case -6:
            SBallY = 22 ;
            SplashStep = -5 ;
            break;
        case -5:
            SBallY = 27 ;
            SplashStep = -4 ;
            break;
        case -4:
            SBallY = 25 ;
            SplashStep = -3 ;
            break;
        case -3:
            SplashStep = -2 ;
            break;
        case -2:
            SplashStep = -1 ;
            break;
        // After two idle steps the walk restarts with a clear frame wait.
        case -1:
            SplashStep = SplashWait = 0 ;
            break;
        case 0:
            if (++SplashWait < 2) break;
            SplashWait = 0 ;
            SCrabX++ ;
            if (SCrabX > 87) {
                SCrabX = 87 ;
                SplashStep = 1 ;
            }
            break;
        case 1:
            if (++SplashWait < 2) break ;
            SplashWait = 0 ;
            SCrabX-- ;
            if (SCrabX < 35) {
                SCrabX = 35 ;
                SplashWait = 0 ;
                SplashStep = 2 ;
            }
            break;
        case 2:
            if (++SplashWait < 8) break;
            SCrabY += 2 ;
            SplashStep = 3 ;
            break;
        case 3:
            SCrabY -= 2 ;
            SplashStep = 4 ;
            break;
        case 4:
            SCrabY += 2 ;
            SplashStep = 5 ;
            break;
        case 5:
            SCrabY -= 2 ;
            SplashStep = 6 ;
            break;
        case 6:
            // A small hop of -8 takes the crab from y 47 to 39 in one frame, reaching 27 at its
            // peak; the big hop of -11 reaches 36 at once.
            if (SplashHop == 0) SCrabYV = -8;
            else SCrabYV = -11;
            SplashStep = 7 ;
            break;
        case 7:
            // The ball is updated before the crab and never falls below y 25, so it rests there
            // until the crab knocks it.
            SBallY += SBallYV ;
            SBallYV += 2 ;
            if (SBallY > 25) SBallY = 25 ;
            SCrabY += SCrabYV ;
            SCrabYV += 2 ;
            // The knock happens once per hop, as soon as the crab's top reaches y 39; the ball
            // gets speed -7 on the small hop and -11 on the big one.
            if (SCrabY <= 39 && !SCrabHitBall ) {
                SCrabHitBall = true ;
                if (SplashHop == 0) SBallYV = -7 ;
                else SBallYV = -11;
            }
            // Landing at y 47 ends the hop: after the small one the wait and wiggle repeat for the
            // big hop, after the big one the ball is left to fall through state -7.
            if (SCrabY >= 47) {
                SCrabYV = 0 ;
                SCrabY = 47 ;
                SCrabHitBall = false ;
                SplashWait = 0 ;
                if (SplashHop == 0) {
                    SplashHop = 1;
                    SplashStep = 2 ;
                } else {
                    SplashHop = 0 ;
                    SplashStep = -7 ;
                }
            }
        }
    }
    
    /**
     * Builds and plays one melody: it resets the composer, sets the tempo to 150 for the ground
     * hit and 132 for the rest, appends the fixed notes for SndID and plays the result.
     */
    public void PlayMusic( final short SndID) {
        // With sound off nothing is built or played.
        if (!SoundOn) return;
        comp.resetMelody();
        if (SndID == SND_HIT_GND) comp.setBPM(150);
        else comp.setBPM(132);
        // Any exception from building or playing is swallowed, so a sound failure never interrupts
        // painting or key handling.
        try {
        switch( SndID) {
            case SND_HIT_GND:
                comp.appendNote(3,6);
                comp.appendNote(2,6);
                comp.appendNote(1,6);
                comp.appendNote(0,6);
            break;
            case SND_HIT_BALL:
                comp.appendNote(12,6);
                comp.appendNote(13,6);
                comp.appendNote(14,6);
                comp.appendNote(15,6);
                comp.appendNote(16,6);
            break;
            case SND_4HITS:
                comp.appendNote(36,6);
                comp.appendNote(37,6);
                comp.appendNote(36,6);
                comp.appendNote(37,6);
                comp.appendNote(58,6);
                comp.appendNote(36,6);
                comp.appendNote(37,6);
                comp.appendNote(36,6);
                comp.appendNote(37,6);
                comp.appendNote(58,6);
            break;
            case SND_LOSEONE:
            comp.appendNote(12,6);
                comp.appendNote(13,6);
                comp.appendNote(14,6);
                comp.appendNote(15,6);
                comp.appendNote(14,6);
                comp.appendNote(13,6);
                comp.appendNote(12,6);
            break;
            case SND_WINONE:
                comp.appendNote(24,5);
                comp.appendNote(26,5);
                comp.appendNote(28,5);
                comp.appendNote(31,5);
                comp.appendNote(36,5);
            break;
            case SND_NEXTLEVEL:
                comp.appendNote(36,5);
                comp.appendNote(40,5);
                comp.appendNote(38,5);
                comp.appendNote(45,4);
            break;
            case SND_LOSEGAME:
                comp.appendNote(24,4);
                comp.appendNote(23,4);
                comp.appendNote(22,4);
                comp.appendNote(21,4);
                comp.appendNote(20,4);
            break;
            case SND_WINGAME:
                comp.appendNote(36,4);
                comp.appendNote(38,4);
                comp.appendNote(40,4);
                comp.appendNote(43,4);
                comp.appendNote(48,4);
                comp.appendNote(50,4);
            break;
            case SND_SPLASH:
                comp.appendNote(57,5);
                    comp.appendNote(58,4);
                    comp.appendNote(58,5);
                    comp.appendNote(55,5);

                    comp.appendNote(58,3);
                    comp.appendNote(58,5);
                    comp.appendNote(48,4);
                    comp.appendNote(57,5);

                    comp.appendNote(58,4);
                    comp.appendNote(58,5);
                    comp.appendNote(55,3);
            break;
        }
            comp.getMelody().play();
        } catch (Exception e){ }
    }
    
    /**
     * Loads an image and its mask from the asset path into a one-frame Sprite, returning null and
     * logging the message if either load fails.
     */
    public Sprite GetSprite(String rsImg, String rsMImg) {
        try {
            Image i1 = Image.createImage(path + rsImg);
            Image i2 = Image.createImage(path + rsMImg);
            Sprite spt = new Sprite(i1, i2,1);
            i1 = i2 = null;
            return spt;
        } catch (Exception e) {
            System.out.println( "GetSprite:"+e.getMessage() );
        }
        
        return null;  
        
    }
    
    /**
     * Copies digit cells from number.png onto the top row: left score at x 16, level number
     * Level+1 at x 56, right score at x 96. Digit n is the 8 by 5 band starting at row n*5 of the
     * strip.
     */
    public void ExDrawInfoBar() {
    
        ExNum.getPixelBytes(NumBytes, 0,LCrab.Scores*5, 8,5);
        ExScreenImg.setPixels(NumBytes, 4*4, 0, 8,5);
        
        ExNum.getPixelBytes(NumBytes, 0,(Level+1)*5, 8,5);
        ExScreenImg.setPixels(NumBytes, ScreenM+4, 0, 8,5);
    
        ExNum.getPixelBytes(NumBytes, 0,RCrab.Scores*5, 8,5);
        ExScreenImg.setPixels(NumBytes, ScreenW-8, 0, 8,5);
    }   
    
    /**
     * Draws the score row through the 11 by 15 scratch image: for each of three cells it paints a
     * piece of the scene as backdrop, overlays one 11-pixel cell of number2.png, and copies it to
     * ExScreenImg at 15-pixel spacing around the center.
     */
    public void ExDrawScore() {
        final int spc = 11;
        ng.drawImage(SceneImg, -32, -40, Graphics.TOP|Graphics.LEFT);
        // The strip is shifted left by 11 times (score+1), so a score of 2 shows the cell starting
        // at x 33.
        ng.drawImage(num2Img, -spc*(LCrab.Scores+1), 0, Graphics.TOP|Graphics.LEFT);
        Exg.drawImage(nImg, ScreenM-15, ScreenH*2/4+PROMPT_YSHIFT, Graphics.TOP|Graphics.HCENTER);
        ng.drawImage(SceneImg, -47, -40, Graphics.TOP|Graphics.LEFT);
        // The middle cell always shows the first cell of number2.png, between the two scores.
        ng.drawImage(num2Img, 0, 0, Graphics.TOP|Graphics.LEFT);
        Exg.drawImage(nImg, ScreenM, ScreenH*2/4+PROMPT_YSHIFT, Graphics.TOP|Graphics.HCENTER);
        ng.drawImage(SceneImg, -62, -40, Graphics.TOP|Graphics.LEFT);
        ng.drawImage(num2Img, -spc*(RCrab.Scores+1), 0, Graphics.TOP|Graphics.LEFT);
        Exg.drawImage(nImg, ScreenM+15, ScreenH*2/4+PROMPT_YSHIFT, Graphics.TOP|Graphics.HCENTER);
    }


}
