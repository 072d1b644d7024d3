/*
 * Extends the base actor with costume sprites for jumping, walking left and right, and two-frame
 * win and lose poses. AddSprite needs the inherited SetSprite to have run first, so that sprite,
 * shownSprite and the seven-entry sprites array all exist before drawing. Each draw hides the
 * sprite shown before, picks one sprite from OnGround and Vx or from the win/lose state, and
 * paints through the shared manager.
 */
package MyApp.volley;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Sprite;

import javax.microedition.lcdui.Image;

public class CrabActor extends Actor
{
	// costume images
	public Image JumpImg, LeftImg, RightImg;
	public Image Win1Img, Win2Img;
	public Image Lose1Img, Lose2Img;
	
	public Image tmpImg;
		
	// interal values
	public boolean WinLoseFrame;
	public boolean MoveIdx;
	public int WinLoseIdx;
	public int MoveFrame;
	public int HitFrame;	
	
	// to display the image an actor face on court
	public Sprite sprites[];
	public Image images[];	
	
	public CrabActor(Image U, Image JU, Image LU, Image RU, Image W1U, Image W2U,
								Image L1U, Image L2U,
								int x, int y, int xLf, int xRt, int yTp, int yBt, int g)
	{
		super(U, x, y, xLf, xRt, yTp, yBt, g);
		JumpImg = JU;
		LeftImg = LU;
		RightImg = RU;
		Win1Img = W1U;
		Win2Img = W2U;
		Lose1Img = L1U;
		Lose2Img = L2U;
		// initial move
		MoveIdx = true;
		MoveFrame = 0;
		// win initial
		WinLoseIdx = 0;
		WinLoseFrame = true;
		
		HitFrame = 0;
	}
	
	public void ExDraw(ExtendedImage exi)
	{
		// Requires SetSprite and AddSprite first, since this reads shownSprite, sprite and sprites.
		shownSprite.setVisible(false);
		if (!OnGround)	// jump
			shownSprite = sprites[0];
		else	// on ground
		{
			if (Vx == 0)
			{
				shownSprite = sprite;
			}
			else
			{
				// MoveFrame runs 0 to 5, so the phase is 0, 1 or 2, each held for two draws; for
				// example MoveFrame 3 gives phase 1, the standing sprite. Once MoveFrame reaches
				// 6, the phase would be 3, so it is reset to 0.
				switch (MoveFrame / 2) // Move frame rate changes slower
				{
					case 0 :
					{
						shownSprite = (Vx > 0) ? sprites[1] : sprites[2]; 
						break;
					}
					case 1 :
					{
						shownSprite = sprite;
						break;
					}
					case 2 :
					{
						shownSprite = (Vx > 0) ? sprites[2] : sprites[1];
						break;
					}
					default :
					{
						break;
					}
				}
				MoveFrame++;
				if (MoveFrame / 2 > 2)
					MoveFrame = 0;
			}
		}
		shownSprite.setPosition(X - 10, Y);
		shownSprite.setVisible(true);
		gom.paint(exi, 0, 0);
	}
	
	public void ExDrawWinOrLose(ExtendedImage exi, boolean FigureWin)
	{
		shownSprite.setVisible(false);
		// WinLoseFrame flips on every second call, so each pose stays on screen for two draws.
		WinLoseIdx++;
		if (WinLoseIdx >= 2)
		{
			WinLoseIdx = 0;
			WinLoseFrame = !WinLoseFrame;
		}
		if (FigureWin)
			if (WinLoseFrame)
				shownSprite = sprites[3];
			else
				shownSprite = sprites[4];
		else	// lose figures
			if (WinLoseFrame)
				shownSprite = sprites[5];
			else
				shownSprite = sprites[6];
			
		shownSprite.setPosition(X - 10, Y);
		shownSprite.setVisible(true);
		// Win poses are painted 8 pixels higher than lose poses.
		gom.paint(exi, 0, (FigureWin) ? -8 : 0);
	}	
	
	public void AddSprite(Image imu[])
	{
		try
		{
			sprites = new Sprite[7];
			this.images = new Image[7];
			
			images[0] = JumpImg;
			images[1] = LeftImg;
			images[2] = RightImg;
			images[3] = Win1Img;
			images[4] = Win2Img;
			images[5] = Lose1Img;
			images[6] = Lose2Img;
			
			for (int i = 0; i < 7; i++)
			{
				// imu needs at least eight entries: sprite i takes imu[i + 1], so imu[0] is not
				// used here.
				sprites[i] = new Sprite(images[i], imu[i + 1], 1);
				sprites[i].setVisible(false);	
				sprites[i].setPosition(X - 10, Y);
				gom.addObject(sprites[i]);
			}
		}
		catch(Exception e)
		{

		}
	}
	
} // class CrabActor
