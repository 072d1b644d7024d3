package MyApp.volley;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BrateRex extends MIDlet 
{
	/**
	 * The Main class for BrateRex
	 */
	Display display;
	private VolleyCanvas vc;
	public VolleyxThread vt;
	
	public static void main(String args[])
	{
		new BrateRex().startApp();
	}
		
	public BrateRex()
	{
		initComponents();
		display = Display.getDisplay(this);
		vc = new VolleyCanvas(this); // create a canvas and pass ref. to this
		vt = new VolleyxThread(vc); 
	}
	
	private void initComponents() 
	{
	}
	
	public void startApp() 
	{
		display.setCurrent(vc);
		// A second startApp, for example after a pause, only shows the canvas again: the images
		// are not reloaded and the running thread is not started twice.
		if (!vt.isAlive())
		{
			// Images load before the tick thread starts repainting.
			vc.LoadData();	// image load 
			vt.start(); // thread start
		}
	}
	
	public void pauseApp() 
	{
	}
	
	public void destroyApp(boolean unconditional) 
	{
		notifyDestroyed();
	}
}
