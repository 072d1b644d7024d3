package MyApp.volley;

// generate real-time ticks
public class VolleyxThread extends Thread
{
	/**
	 * Offers a Timer
	 */
	public static final int UNIT_TIMER = 80;	// clock rate
	public static final int REMAIN_TIMER = 400;
	public static final int READY_TIMER = 3000;
	public static final int PRAISE_TIMER = 3000;
	public static final int FOURHITS_TIMER = 3000;
	public static final int SCORE_TIMER = 3000;
	public static final int NEXT_TIMER = 3000;
	public static final int OVER_TIMER = 3000;
	public static final int ACHIEVE_TIMER = 5000;
	public static final int BALLONGROUND_TIMER = 1200;	
	public static final int TimerIntervals[] = {READY_TIMER, PRAISE_TIMER, FOURHITS_TIMER,
									SCORE_TIMER, NEXT_TIMER, OVER_TIMER, ACHIEVE_TIMER, BALLONGROUND_TIMER};
	private long statusStart; // real time counted
										
	private VolleyCanvas vc;
	private long nextTick;
	private long now;
	private int lastGameStatus;	// if gamestatus changes, it means the circumstance status also changes
	
	public VolleyxThread(VolleyCanvas vc)
	{
		this.vc = vc;
		lastGameStatus = -1;		// initial invalid
	}
	
	public void run() 
	{		
		while(true) 
		{	
			if (vc.CmdMenuOn)
			{
				// While the menu is open, the status clock keeps resetting, so timeouts count from
				// when the menu closes. This loop spins without waiting.
				statusStart = System.currentTimeMillis();	// when Menu-on, suspend =  not-changable
				continue;
			}
			// if lastGameStatus is changed, for the first time on listen JUST keep the time
			if (lastGameStatus != vc.GameStatus)
			{
				statusStart = System.currentTimeMillis();
				lastGameStatus = vc.GameStatus;
			}
			// Busy-waits rather than sleeping; the strict comparison makes each tick slightly over
			// 80 ms.
			now = nextTick = System.currentTimeMillis() + UNIT_TIMER;
			while (now <= nextTick) 
				now = System.currentTimeMillis();
			if (lastGameStatus <= 7)		// smaller than 8, INTERACTIVE not-Changable status NEXT_TIMER, press '0'
			{
				// Statuses 0 to 7 index the eight intervals, and higher statuses never time out.
				// The simulated '0' repeats every tick until the status changes.
				if (now >= statusStart + TimerIntervals[lastGameStatus])		// TimerIntervals all starts with 0
					vc.keyPressed('0');	// automatically refresh the status
				else if (now >= statusStart + REMAIN_TIMER)	// a remained-constant time after statusStart
					vc.StatusChangable = true;	// goes ON the game		
			}
			vc.repaint();
		}		
	}	
	
}
