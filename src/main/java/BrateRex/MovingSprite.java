package BrateRex;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

/**
* 可移动精灵类，带有阴影
* 核心是处理重力效应和边界条件
* 子类运动员类重写draw函数
*/

class MovingSprite{
    GraphicObjectManager manager;
    Sprite obj; 
    int posX, posY;                 // 位置坐标
    int velocityX, velocityY;                 // 移动速度 
    int shadowY, minX, maxX, groundY; // 坐标边界 
    int maxInterval, interval;  // 未使用
    int gravity;                 // 重力 
    boolean onGround;           // 是否接触地面 
    
    /**
     * Positions, speeds and bounds are fixed point with 8 fraction bits. Bounds are shifted here,
     * but posX and posY are stored as given, so callers pass them already scaled.
     */
    MovingSprite(byte[] data, byte[] palette, int sw, int sh, int fc, int px, int py, int minX, int maxX, int shadowY, int groundY, int gravity){
        try{
            this.posX=px;
            this.posY=py;
            this.minX=minX<<8;
            this.maxX=maxX<<8;
            this.shadowY=shadowY<<8;
            this.groundY=groundY<<8;
            this.gravity=gravity;
            velocityX=0;
            velocityY=0;
            interval=0;
            maxInterval=0;
            manager=new GraphicObjectManager();
            obj=new Sprite(data, 0, sw, sh, palette, 0, fc);
            obj.setVisible(true);
            obj.setPosition(this.posX-10, this.posY);
            obj.setFrame(0);
            manager.addObject(obj);
        }catch(Exception e){System.out.println(e.getMessage());}
    }
    
    // 创建阴影精灵，放在最底层
    Sprite sObj=null;
    void createShadow(byte[] data, byte[] palette, int sw, int sh, int fc , int ofx, int ofy){
        sObj=new Sprite(data, 0, sw, sh, palette, 0 ,fc);
        sObj.setVisible(true);
        sObj.setPosition(posX+ofx, shadowY+ofy);
        sObj.setFrame(0);
        manager.insertObject(sObj, 0);
    }
    
    void step(int handleGround){
        velocityY+=gravity;
        // Caps falling speed at 0x900, which is 9 pixels per step.
        if(velocityY>0x900) velocityY=0x900;
        posX+=velocityX;         // 水平运动   x
        posY+=velocityY;         //匀加速运动 y
        // Only x is clamped here. The y floor is left to handleGround.
        if(posX < minX) posX=minX;
        else if(posX > maxX) posX=maxX;
        // 处理地面碰撞
        if(handleGround>0) handleGround(handleGround);
    }
    
    /**
     * Levels add up: 1 only clamps to the floor, 2 also sets onGround, and 3 also bounces at two
     * thirds speed, e.g. velocityY 0x900 becomes -0x600.
     */
    void handleGround(int handleGround){
        if(posY > groundY){
            posY=groundY;
            if(handleGround>2) velocityY=-2*velocityY/3;  // 模拟碰撞后减速
        }
        if(handleGround>1) onGround=(posY==groundY);  // 是否触地
    }
    
    void draw(ExtendedImage ei){
        int px2=(posX>>8) - 10 - VolleyCanvas.cameraX;  //  摄影机，更新xy坐标，绘制显示区域
        int py2=posY>>8;
        obj.setPosition(px2, py2);
        px2 = (posX>>8) -8  - VolleyCanvas.cameraX;        // 阴影跟随主体
        py2 =(shadowY>>8) -2;
        sObj.setPosition(px2, py2);
        // The shadow frame rises by one for every 0x1600 (22 pixels) above groundY.
        sObj.setFrame((groundY-posY)/0x1600);      // 离地越高，阴影帧越大
        manager.paint(ei, 0, 0);        // 绘制到传入的图像
    }
}
