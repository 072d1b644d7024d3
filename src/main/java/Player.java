/*
 * Simulates and draws one jumping player in fixed point with 8 fractional bits, so 256 units make
 * one pixel. Each tick, update adds gravity, moves the body, clamps it between minX and maxX, and
 * can pass the result through bounce for ground handling. paint then picks an animation frame from
 * the ground and velocity state, and draws the shadow before the sprite so the body overlaps it.
 * setShadow must run before any paint call, because every paint method reads shadow without a null
 * check.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player {
    int gravity;
    int groundY;
    int touchCount;
    int minX;
    int maxX;
    int shadowY;

    // Positions and velocities are fixed point with 8 fractional bits
    int posX;
    int posY;
    int velX;
    int velY;

    boolean onGround;
    public boolean facingRight;
    public boolean active;

    public int animStep;
    public int flipTicks;
    int score;
    int hitCooldown;

    public Sprite sprite = null;
    public Sprite shadow = null;

    public Player(Image img, int frameW, int frameH, int startFrame, int frameCount,
                  int spawnX, int spawnY, int minX, int maxX, int shadowY, int groundY, int gravity) {
        // Spawn coordinates are stored as given, so callers pass them already in fixed point,
        // while the limits below arrive in pixels and are shifted by 8.
        this.posX = spawnX;
        this.posY = spawnY;
        this.minX = minX << 8;
        this.maxX = maxX << 8;
        this.shadowY = shadowY << 8;
        this.groundY = groundY << 8;
        this.gravity = gravity;

        velY = 0;
        velX = 0;
        touchCount = 0;
        score = 0;
        hitCooldown = 0;
        active = true;
        animStep = 0;
        flipTicks = 0;
        facingRight = true;

        if (img != null) {
            sprite = new Sprite(img, frameW, frameH, startFrame, frameCount);
            sprite.posX = posX - (frameW / 2);
            sprite.posY = posY;
            sprite.frame = 0;
        } else {
            sprite = new Sprite();
            sprite.posX = posX - (VolleyGameCanvas.playerWidth / 2);
            sprite.posY = posY;
        }
    }

    public void setShadow(Image img, int frameW, int frameH, int frameCount, int pixelOffsetX, int pixelOffsetY) {
        shadow = new Sprite(img, frameW, frameH, 0, frameCount);
        shadow.posX = posX + pixelOffsetX;
        shadow.posY = shadowY + pixelOffsetY;
        shadow.frame = 0;
    }

    void update(int mode) {
        velY += gravity;
        // Falling speed is capped at 2304, which is 9 pixels per tick.
        if (velY > 2304) {
            velY = 2304;
        }

        posX += velX;
        posY += velY;

        if (posX < minX) {
            posX = minX;
        } else if (posX > maxX) {
            posX = maxX;
        }

        // A mode of 0 or less skips ground handling entirely, so the body can fall past groundY.
        if (mode > 0) {
            bounce(mode);
        }
    }

    /**
     * strength selects how much ground handling runs: 1 only clamps posY to groundY, 2 also
     * refreshes onGround, and 3 or more also reflects velY at two thirds, so landing at 1536
     * leaves -1024. Below 3, velY is kept rather than reflected, so it stays clamped and keeps
     * growing toward the cap.
     */
    void bounce(int strength) {
        if (posY > groundY) {
            posY = groundY;
            if (strength > 2) {
                velY = (-2 * velY) / 3;
            }
        }
        if (strength > 1) {
            onGround = posY == groundY;
        }
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        if (!onGround) {
            sprite.frame = 1;
        } else if (velX == 0) {
            sprite.frame = 0;
        } else {
            // animStep cycles 0 to 5, so each walking frame is held for two paints.
            switch (animStep / 2) {
                case 0:
                    sprite.frame = velX > 0 ? 2 : 3;
                    break;
                case 1:
                    sprite.frame = 0;
                    break;
                case 2:
                    sprite.frame = velX > 0 ? 3 : 2;
                    break;
                default:
                    break;
            }
            animStep = (animStep + 1) % 6;
        }

        paintShadow(g, offsetX, offsetY);
        paintSprite(g, offsetX, offsetY);
    }

    public void paintShadow(Graphics g, int offsetX, int offsetY) {
        // The shadow frame grows with height above the ground in steps of 5632 (22 pixels). At 30
        // pixels up, 7680 / 5632 gives frame 1, and anything from 44 pixels up uses frame 2.
        shadow.frame = (groundY - posY) / 5632;
        if (shadow.frame > 2) {
            shadow.frame = 2;
        }

        // Converts to pixels and centres the shadow on the body, while its vertical position stays
        // on the fixed shadow line however high the body is.
        shadow.posX = (posX >> 8) - (shadow.frames[shadow.frame].getWidth() / 2) + offsetX;
        shadow.posY = (shadowY >> 8) - 6 + offsetY;
        g.drawImage(shadow.frames[shadow.frame], shadow.posX, shadow.posY, Graphics.TOP | Graphics.LEFT);
    }

    public void paintSprite(Graphics g, int offsetX, int offsetY) {
        // Centres the current frame horizontally on posX, with posY as its top edge.
        sprite.posX = (posX >> 8) - (sprite.frames[sprite.frame].getWidth() / 2) + offsetX;
        sprite.posY = (posY >> 8) + offsetY;
        g.drawImage(sprite.frames[sprite.frame], sprite.posX, sprite.posY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Toggles facing every second call, alternating frames 4 and 5, or 6 and 7 for the player who
     * won the point.
     */
    public void paintAnimated(Graphics g, boolean wonPoint, int offsetX, int offsetY) {
        flipTicks++;
        if (flipTicks >= 2) {
            flipTicks = 0;
            facingRight = !facingRight;
        }

        if (wonPoint) {
            sprite.frame = facingRight ? 6 : 7;
        } else {
            sprite.frame = facingRight ? 4 : 5;
        }

        sprite.posX = (posX >> 8) - (VolleyGameCanvas.playerWidth / 2) + offsetX;
        sprite.posY = (posY >> 8) + offsetY;
        // Keeps whatever shadow frame the last paintShadow call chose, and places it 8 pixels left
        // of posX instead of centring it by its width.
        shadow.posX = (posX >> 8) - 8 + offsetX;
        shadow.posY = (shadowY >> 8) - 6 + offsetY;

        g.drawImage(shadow.frames[shadow.frame], shadow.posX, shadow.posY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(sprite.frames[sprite.frame], sprite.posX, sprite.posY, Graphics.TOP | Graphics.LEFT);
    }
}
