package MyApp.volley;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import javax.microedition.lcdui.Image;

public class Actor 
{
	// define actor basic properties
	public Image Img;	// actor's image
	public int Width;		// image width
	public int Height;	// image height
	public int XLeft;		// field edge left x
	public int XRight;		// field edge right x
	public int YTop;		// field edge top y
	public int YBottom;	// field edge bottom y
	public int X;			// actor's x
	public int Y;			// actor's y
	public int OldX;		// actor's old x
	public int OldY;		// actor's old y
	public int FVx;		// pixel x speed: faked-actual speed
	public int FVy;		// pixel y speed: faked-actual speed
	public int OldFVx;	// old pixel x speed: faked-actual speed
	public int OldFVy;	// old pixel y speed: faked-actual speed
	public int Vx;			// pixel x speed
	public int Vy;			// pixel y speed
	public boolean OnGround;
	public int Hits;
	public int Scores;
	public int Gravity;	// both as g and air resistance
	
	// convert to sprite
	public GraphicObjectManager gom;	// sprite manager
	public Sprite sprite;		// class Sprite's instance
	public Sprite shownSprite;
	public static final String path = "/MyApp/volley/vicons/";
	
	/**
	 * If img is null, getWidth throws and the catch only prints, so gom stays null and later
	 * sprite calls fail.
	 */
	public Actor(Image img, int x, int y, int xLf, int xRt, int yTp, int yBt, int g)
	{
		try
		{
			this.X = x;
			this.Y = y;
			this.XLeft = xLf;
			this.XRight = xRt;
			this.YTop = yTp;
			this.YBottom = yBt;
			this.Gravity = g;
			this.FVy = 0;	// initial speed
			this.FVx = 0;
			this.Vy = 0;	// initial speed
			this.Vx = 0;
			this.Hits = 0;
			this.Scores = 0;
			Img = img;
			Width = Img.getWidth();
			Height = Img.getHeight();
			// create a GraphicObjectManager
			gom = new GraphicObjectManager();
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}			
	}
	
	// update actor status
	public void Move(int dfMode)
	{
		// remember old values
		OldX = X;
		OldY = Y;
		OldFVx = FVx;
		OldFVy = FVy;
		// update position
		X += Vx;
		// Position advances by the Vy from the previous Move, before this tick's gravity is
		// applied.
		Y += Vy;
		FVy += Gravity;	// fake speed
		// Cap on doubled speed, so falling never exceeds 9 pixels per tick.
		if (FVy > 18)
			FVy = 18;
		// FVy holds twice the pixel speed so gravity acts in half-pixel steps, e.g. FVy 5 gives Vy
		// 2 (truncated).
		Vy = FVy / 2;		// pixel speed y
		// horizontal check
		if (X < XLeft)
			X = XLeft;
		else if (X > XRight)
			X = XRight;
		// vertical check 
		if (dfMode > 0)
			IfOnGround(dfMode);
	}
	
	/**
	 * dfMode levels add up: above 0 clamps to YBottom, above 1 also updates OnGround, above 2 also
	 * bounces.
	 */
	public void IfOnGround(int dfMode)
	{
		if (Y > YBottom)
		{
			Y = YBottom;
			// update Y speed after landing
			if (dfMode > 2) 
			{
				// bounce back with 2/3 of the speed
				FVy = -2 * FVy / 3;	
				// Example: FVy 18 becomes -12, giving Vy -6 upward.
				Vy = FVy / 2;
			}
		}
		if (dfMode > 1)
		{
			if (Y == YBottom)
				OnGround = true;
			else
				OnGround = false;
		}
	}
	
	// exPaint()
	public void ExDraw(ExtendedImage exi)
	{
		// Requires SetSprite first; shownSprite is null until then.
		shownSprite.setVisible(false);
		shownSprite = sprite;
		// Sprites are drawn 10 pixels left of X.
		shownSprite.setPosition(X - 10, Y);
		shownSprite.setVisible(true);
		gom.paint(exi, 0, 0);
	}
	
	// create a Sprite for Actor
	public void SetSprite(Image imu)
	{
		try
		{
			sprite = new Sprite(Img, imu, 1);	// each sprite's UnitImg
			sprite.setVisible(true);	
			sprite.setPosition(X - 10, Y);
			gom.addObject(sprite);
			shownSprite = sprite;
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}		
	}	
} // class Actor
