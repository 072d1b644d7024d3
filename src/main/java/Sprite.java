/*
 * Holds an animation strip that VolleyGameCanvas.splitImage cuts from one image, along with the
 * current frame index and screen position. The no-image constructor leaves frames null and frame
 * at -1.
 */
import javax.microedition.lcdui.Image;

public class Sprite {
    public int frameCount;
    public int frame;
    public int posX;
    public int posY;
    public Image[] frames;

    public Sprite(Image img, int frameW, int frameH, int startFrame, int frameCount) {
        this.frameCount = 0;
        this.frame = -1;
        this.posX = 0;
        this.posY = 0;
        this.frames = null;

        frames = VolleyGameCanvas.splitImage(img, frameW, frameH, startFrame, frameCount);
        this.frameCount = frameCount;
        this.frame = 0;
    }

    public Sprite() {
        this.frameCount = 0;
        this.frame = -1;
        this.posX = 0;
        this.posY = 0;
        this.frames = null;
    }
}
