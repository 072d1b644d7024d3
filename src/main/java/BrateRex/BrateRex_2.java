/*
 * Starts the game: shows the canvas and, on its first start, loads resources and starts the thread
 * that times states and repaints.
 */
package BrateRex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* 主游戏文件，初始化程序资源
* 继承自MIDlet，即游戏的入口
*/

public class BrateRex_2 extends MIDlet {
    Display display=Display.getDisplay(this); // 用于显示游戏的显示区域 
    VolleyCanvas game=new VolleyCanvas(this); // 显示区域类
    /**
     * Shares the same VolleyCanvas instance that is shown, so its key presses and repaints reach
     * the visible game.
     */
    AutoPresser timer=new AutoPresser(game);  // 定时自动按键并重绘画面的线程
    
    /** 游戏程序入口 **/
    public static void main(String[] args){
        System.gc();
        new BrateRex_2().startApp();
    }
    
    /** 显示游戏画面，首次启动时载入游戏资源 */
    public void startApp(){
        display.setCurrent(game);
        // A thread may be started only once, so this relies on game.loaded becoming true after the
        // first load.
        if(!game.loaded){
            game.loadGame();        // 加载游戏资源
            timer.start();          // 启动定时线程
        }
    }
    
    /** 未使用 */
    public void pauseApp(){}
    
    /** 退出游戏 */
    public void destroyApp(boolean unconditional){notifyDestroyed();}
}
