package BrateRex;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Image;

/**
* 运动员类，继承自可移动精灵类
* 根据速度和是否触地选择动画帧
*/

public class Player extends MovingSprite{    
    public Image img;
    public boolean active;
    public int walkPhase;   // 走路动画的阶段(0-3)
    public boolean flip;    // 每两次drawStep翻转一次，用于切换动画帧
    public int countState;  // drawStep调用计数
    public int ph;          // 未使用
    int hitCooldown=0;    // checks left before this crab can touch the ball again
    public int touchCount;    // counted touches in a row
    public int score;    // points in the level
    public int lastTouchTick;  // tickCount of the last counted touch

    public Player(byte[] data, byte[] palette, int px, int py, int minX, int maxX, int shadowY, int groundY, int gravity){
        // Sprite frames are 24x24, with 8 frames.
        super(data, palette, 24,24,8, px, py, minX, maxX, shadowY, groundY, gravity);
        active=true; walkPhase=0;
        countState=0; flip=true; ph=0;
    }
    
    public void draw(ExtendedImage ei) {
        int nf=obj.getFrame();   // 当前帧
        // onGround is only updated when step is called with a handleGround level above 1.
        if(onGround==false) nf=1;     // 如果在空中就把帧从0换到1，创造一个在空中跳的感觉
        // velocityX is speed in X
        else if(velocityX==0) nf=0;          // 如果在地面且速度为0则为0
        else {
            // walkPhase/2 stays 0 for two draws and then 1 for two, so walking alternates frame 2
            // or 3 (by direction) with frame 0.
            switch(walkPhase/2){ // 每两次绘制切换一次走路帧
                case 0: nf=(velocityX>0)? 2:3; break;
                case 1: nf=0; break;
                case 2:
                    nf=(velocityX>0)? 3:2; 
                    break;
            }
            walkPhase=(walkPhase+1)&3;
        }
        obj.setPosition((posX>>8)-10-VolleyCanvas.cameraX,(posY>>8)-12);
        obj.setFrame(nf); 
        sObj.setPosition((posX>>8)-8-VolleyCanvas.cameraX, (shadowY>>8)-1); // 阴影位置
        // The player's shadow changes frame every 0xA00 (10 pixels) of height.
        sObj.setFrame((groundY-posY)/0xA00); // 确定阴影的大小
        manager.paint(ei, 0, 0);
    }

    /**
* Args: boolean wonPoint - 使用得分帧(6/7)还是普通帧(4/5)
* 只处理竖直方向的下落，交替显示两帧
*/
    public void drawStep(ExtendedImage ei, boolean wonPoint){  
        obj.getFrame();
        countState++;
        // countState cycles 0,1, so flip toggles every second call and each frame shows for two
        // draws.
        if(countState>1) { countState=0; flip=!flip; } 
        // move up/down
        if(velocityY < 0) velocityY=0;
        velocityY += gravity; 
        posY+=velocityY;
        if(posY>groundY) { posY=groundY; velocityY=0; } // reset velocityY after stop moving
        int nf;      // new index
        if(wonPoint) {
            if(flip) nf=6; else nf=7;
            obj.setPosition((posX>>8)-10-VolleyCanvas.cameraX,(posY>>8)-12); 
        } else { nf=flip? 4:5;
            obj.setPosition((posX>>8)-10-VolleyCanvas.cameraX,(posY>>8)-12);
        }
        obj.setFrame(nf);
        manager.paint(ei, 0, 0);
    }
}
