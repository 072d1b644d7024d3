/*
 * Drives the game without user input: about every POLL_MS it times how long VolleyCanvas has
 * stayed in one gameState, enables input after HOLD_MS, simulates the 0 key after that state's
 * delay, then repaints.
 */
package BrateRex;

import javax.microedition.lcdui.Canvas;

/**
* AutoPress：游戏自动运行线程类
* 继承自线程类
* 每种状态停留超过设定时间后自动模拟按下'0'键，并不断重绘画面
*/

public class AutoPresser extends Thread{
    private VolleyCanvas game;
    public static final int POLL_MS = 100; // 每次重绘的间隔（毫秒）
    public static final int HOLD_MS = 400; // 进入状态后多久允许输入（毫秒）
    // 各状态自动按'0'前的延迟（毫秒）
    public static final int DELAY_A = 3000; 
    public static final int DELAY_B = 3000;
    public static final int DELAY_C = 3000;
    public static final int DELAY_D = 3000;
    public static final int DELAY_E = 3000;
    public static final int DELAY_F = 3000;
    public static final int DELAY_G = 5000;
    public static final int DELAY_H = 1200;
    // 用数组存放以上常量
    public static final int[] DELAYS= {
           DELAY_A, DELAY_B, DELAY_C, DELAY_D, DELAY_E, DELAY_F, DELAY_G, DELAY_H }; 
    
    private int lastState;      //GameState
    // 下面是线程等待的工具
    private long now;         
    private long waitUntil;
    private long stateSince;

    public AutoPresser(VolleyCanvas game){
        this.game=game;
        lastState=-1;
    }
    
    public void run(){   
        while(true){
            if(game.paused) { 
                // Paused time never counts, because the delay restarts from when the game resumes.
                stateSince=System.currentTimeMillis();
                continue; // 暂停时不计时也不重绘
            }
            if(lastState != game.gameState) {
                stateSince=System.currentTimeMillis(); 
                lastState = game.gameState;
            }
            // Spins until just past waitUntil, so now then holds the current time for the checks
            // below.
            now = waitUntil = System.currentTimeMillis()+POLL_MS;
            while(now <= waitUntil) now = System.currentTimeMillis();
            // DELAYS has eight entries, one per state 0 to 7; higher states still repaint but are
            // never auto-pressed.
            if ( lastState <= 7) {
                // Entering state 0 at time t enables input at t+400 and presses 0 from t+3000 on.
                if(now >= (stateSince+DELAYS[lastState])) {
                    game.keyPressed(Canvas.KEY_NUM0);
                } else if (now >= (stateSince+HOLD_MS)) {
                    game.inputEnabled = true;
                }
            }
            game.repaint();
        }
    }
}
